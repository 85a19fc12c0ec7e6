/*
 * Builds the welcome page as a centred vertical column. It holds the title, a row with the
 * acceptance check box and its policy text, the Register button and the "Sign in" text. The owning
 * screen reads checkBox, registerButton and signInTextView to attach its own logic. It must also
 * call initAndSetPrivacyPolicyTextAndLogic to give the policy text its words and links; until then
 * that text is empty.
 */
package com.zalrebex.project.screens.register

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.screens.SpannableBuilderManager

/** The welcome page: the app's name, the box that accepts the terms and privacy policy, Register and "Sign in". */
class RegisterOrSignInUi(context: Context) : LinearLayout(context) {
    /**
     * Nullable, but init assigns all three, so they hold their views from construction on unless a
     * caller replaces them.
     */
    var checkBox: CheckBox? = null
    var signInTextView: TextView? = null
    var registerButton: Button? = null
    /**
     * Private: its only content comes from initAndSetPrivacyPolicyTextAndLogic.
     */
    private val policyText = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setPadding(getDp(32), getDp(32), getDp(32), getDp(32))
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        addView(TextView(context).apply {
            setText(R.string.app_name)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
            setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, getDp(48))
        })
        val policyRow = LinearLayout(context)
        policyRow.gravity = Gravity.CENTER_VERTICAL
        checkBox = CheckBox(context).apply { id = R.id.privacy_policy_check_box }
        policyRow.addView(checkBox)
        policyRow.addView(policyText)
        addView(policyRow)
        registerButton = Button(context).apply {
            id = R.id.register_button
            setText(R.string.register)
        }
        // Register spans the full width, with 24 dp between it and the policy row.
        addView(registerButton, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = getDp(24) })
        signInTextView = TextView(context).apply {
            id = R.id.sign_in_text_view
            setText(R.string.sign_in)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            gravity = Gravity.CENTER
            setPadding(0, getDp(16), 0, getDp(16))
        }
        addView(signInTextView)
    }

    /** The box's text, with the terms of use and the privacy policy in it as links. */
    fun initAndSetPrivacyPolicyTextAndLogic(onTermsClick: () -> Unit, onPrivacyClick: () -> Unit) {
        // The acceptance string and both callbacks go to the span builder, which returns the text
        // that carries the links.
        policyText.text = SpannableBuilderManager.getPrivacyPolicySpannableBuilder(
            context.getString(R.string.accept_privacy_policy), onTermsClick, onPrivacyClick)
        // Clickable spans react to taps only with LinkMovementMethod set; without it the terms and
        // privacy links would do nothing.
        policyText.movementMethod = LinkMovementMethod.getInstance()
    }
}
