// Stands in for the kotlin-android-extensions synthetic accessors (the served plugin refuses to run on Kotlin 1.8+).
package kotlinx.android.synthetic.main.activity_public_content_details

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.RatingBar
import android.widget.ViewSwitcher
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import it.renvetia.abshare.R

/**
 * Each access calls findViewById anew; the plugin caches views.
 */
val Activity.webview: WebView get() = findViewById(R.id.webview)
val Activity.rate_view_switcher: ViewSwitcher get() = findViewById(R.id.rate_view_switcher)
val Activity.rate_bar: RatingBar get() = findViewById(R.id.rate_bar)
val Activity.survey_view_switcher: ViewSwitcher get() = findViewById(R.id.survey_view_switcher)
val Activity.survey_btn: AppCompatButton get() = findViewById(R.id.survey_btn)
val Activity.open_sheet_btn: AppCompatButton get() = findViewById(R.id.open_sheet_btn)
val Activity.dark_overlay: View get() = findViewById(R.id.dark_overlay)
val Activity.bottom_sheet: ConstraintLayout get() = findViewById(R.id.bottom_sheet)
val Activity.linkedin_share: AppCompatButton get() = findViewById(R.id.linkedin_share)
val Activity.facebook_share: AppCompatButton get() = findViewById(R.id.facebook_share)
val Activity.instagram_share: AppCompatButton get() = findViewById(R.id.instagram_share)
