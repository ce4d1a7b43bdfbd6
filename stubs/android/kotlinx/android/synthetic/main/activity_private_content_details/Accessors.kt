// Stands in for the kotlin-android-extensions synthetic accessors (the served plugin refuses to run on Kotlin 1.8+).
package kotlinx.android.synthetic.main.activity_private_content_details

import android.app.Activity
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ViewSwitcher
import androidx.appcompat.widget.AppCompatButton
import it.renvetia.abshare.R

/**
 * Each access calls findViewById anew; the plugin caches views.
 */
val Activity.webview: WebView get() = findViewById(R.id.webview)
val Activity.download_ll: LinearLayout get() = findViewById(R.id.download_ll)
val Activity.survey_view_switcher: ViewSwitcher get() = findViewById(R.id.survey_view_switcher)
val Activity.survey_btn: AppCompatButton get() = findViewById(R.id.survey_btn)
