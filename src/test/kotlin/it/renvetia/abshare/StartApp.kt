/*
 * Starts Splashscreen, then launches whichever activity it started and prints that activity's
 * name. The graphics mode is read from the robolectric.graphicsMode property, defaulting to
 * LEGACY. When that mode is NATIVE, the screen's decor view is drawn into an ARGB bitmap and saved
 * as a PNG under target.
 */
package it.renvetia.abshare

import android.graphics.Bitmap
import android.graphics.Canvas
import it.renvetia.abshare.activities.Splashscreen
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (start.sh): the launcher against the stub backend, followed to the screen it opens.
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        val splash = launch(Splashscreen::class.java).get()
        val intent = org.robolectric.Shadows.shadowOf(splash).nextStartedActivity
        // The started intent's component name is loaded as a class, so the next screen does not
        // need to be known in advance.
        val screen = launch(Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java), intent).get()
        println("Reached screen: ${screen.javaClass.simpleName}")
        if (GraphicsMode.Mode.valueOf(System.getProperty("robolectric.graphicsMode", "LEGACY")) == GraphicsMode.Mode.NATIVE) {
            val view = screen.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The quality value of 100 is ignored for PNG, which is lossless.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved target/screen.png")
        }
    }
}
