package com.zalrebex.project.screens

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.CheckedTextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R

/** One amount of the add-credit picker: a rounded button that shows whether it is the chosen one. */
class GooglePlayAddCreditButtonView(context: Context) : CheckedTextView(context) {
    init {
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        setTextColor(ContextCompat.getColorStateList(context, R.color.add_credit_button_text))
        setBackgroundResource(R.drawable.add_credit_button_background)
    }
}
