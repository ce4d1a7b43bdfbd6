// Stands in for the kotlin-android-extensions synthetic accessors (the served plugin refuses to run on Kotlin 1.8+).
package kotlinx.android.synthetic.main.activity_wait_sms

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.textfield.TextInputEditText
import it.renvetia.abshare.R

/**
 * Each access calls findViewById anew; the plugin caches views.
 */
val Activity.welcome_tv: TextView get() = findViewById(R.id.welcome_tv)
val Activity.sms_code_et: TextInputEditText get() = findViewById(R.id.sms_code_et)
val Activity.confirm_btn: AppCompatButton get() = findViewById(R.id.confirm_btn)
