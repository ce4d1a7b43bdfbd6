// Stand-in for the rilixtech CountryCodePicker: a view showing the chosen country code (its text, "+39" unless set) joined to a registered phone field
package com.rilixtech

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView

class CountryCodePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var phone: TextView? = null

    init {
        if (text.isEmpty()) text = "+39"
    }

    val fullNumberWithPlus: String
        get() = "+" + text.filter { it.isDigit() } + (phone?.text ?: "").filter { it.isDigit() }

    fun registerPhoneNumberTextView(textView: TextView) {
        phone = textView
    }
}
