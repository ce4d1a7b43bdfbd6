// Stands in for the kotlin-android-extensions synthetic accessors (the served plugin refuses to run on Kotlin 1.8+).
package kotlinx.android.synthetic.main.activity_activation_code

import android.app.Activity
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.textfield.TextInputEditText
import it.renvetia.abshare.R

/**
 * Each access calls findViewById anew; the plugin caches views.
 */
val Activity.username_et: TextInputEditText get() = findViewById(R.id.username_et)
val Activity.activation_code_et: TextInputEditText get() = findViewById(R.id.activation_code_et)
val Activity.privacy_policy_box: CheckBox get() = findViewById(R.id.privacy_policy_box)
val Activity.privacy_policy_label: TextView get() = findViewById(R.id.privacy_policy_label)
val Activity.confirm_btn: AppCompatButton get() = findViewById(R.id.confirm_btn)
val Activity.goto_signin_btn: TextView get() = findViewById(R.id.goto_signin_btn)
