// Stands in for the kotlin-android-extensions synthetic accessors (the served plugin refuses to run on Kotlin 1.8+).
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.renvetia.abshare.R

/**
 * Looked up on every access, uncached.
 */
val Activity.bottom_navigation: BottomNavigationView get() = findViewById(R.id.bottom_navigation)
