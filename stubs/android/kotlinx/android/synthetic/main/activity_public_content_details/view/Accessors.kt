// Stands in for the kotlin-android-extensions synthetic accessors (the served plugin refuses to run on Kotlin 1.8+).
package kotlinx.android.synthetic.main.activity_public_content_details.view

import android.view.View
import androidx.appcompat.widget.AppCompatButton
import it.renvetia.abshare.R

val View.linkedin_share: AppCompatButton get() = findViewById(R.id.linkedin_share)
val View.facebook_share: AppCompatButton get() = findViewById(R.id.facebook_share)
val View.instagram_share: AppCompatButton get() = findViewById(R.id.instagram_share)
