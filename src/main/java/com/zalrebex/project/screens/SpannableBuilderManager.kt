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
    fun getTermsSpannableBuilder(text: String, onTermsClick: () -> Unit): CharSequence =
        link(SpannableStringBuilder(text), StringRes.terms_of_use_text, onTermsClick)

    /** text with the "Terms of Use" and "Privacy policy" phrases in it made tappable. */
    fun getPrivacyPolicySpannableBuilder(text: String, onTermsClick: () -> Unit, onPrivacyClick: () -> Unit): CharSequence =
        link(link(SpannableStringBuilder(text), StringRes.terms_of_use_text, onTermsClick), StringRes.privacy_policy_text, onPrivacyClick)

    private fun link(builder: SpannableStringBuilder, phraseId: Int, onClick: () -> Unit): SpannableStringBuilder {
        val phrase = MainApplication.mainContext.getString(phraseId)
        val start = builder.indexOf(phrase)
        if (start >= 0) {
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = onClick()
            }, start, start + phrase.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }
}
