// Stands in for the kotlin-android-extensions synthetic accessors (the served plugin refuses to run on Kotlin 1.8+).
package kotlinx.android.synthetic.main.activity_new_password

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.textfield.TextInputEditText
import it.renvetia.abshare.R

/**
 * Each access calls findViewById anew; the plugin caches views.
 */
val Activity.welcome_tv: TextView get() = findViewById(R.id.welcome_tv)
val Activity.password_et: TextInputEditText get() = findViewById(R.id.password_et)
val Activity.repeat_password_et: TextInputEditText get() = findViewById(R.id.repeat_password_et)
val Activity.confirm_btn: AppCompatButton get() = findViewById(R.id.confirm_btn)
