package com.zalrebex.project.screens

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import com.zalrebex.project.MainApplication
import res.StringRes

/** Builds texts with tappable legal links in them. */
object SpannableBuilderManager {

    /** text with the "Terms of Use" phrase in it made tappable; the tap runs onTermsClick. */
    fun getTermsSpannableBuilder(text: String, onTermsClick: () -> Unit): CharSequence {
        val builder = SpannableStringBuilder(text)
        val phrase = MainApplication.mainContext.getString(StringRes.terms_of_use_text)
        val start = text.indexOf(phrase)
        if (start >= 0) {
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = onTermsClick()
            }, start, start + phrase.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }
}
