package com.zalrebex.project.screens.settings.passCode

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp

/** The code entry of EnterPassCodeFragment: what to type at this step, the code, an error line and OK. */
class EnterPassCodeFragmentView(context: Context) : LinearLayout(context) {

    /** A code is typed twice: once to create it, once to confirm it. */
    enum class ScreenStep { STEP_CREATE, STEP_CONFIRM }

    /** Which code is set: the lock's pass code, the wipe code or the hidden chats' code. */
    enum class ScreenType(val titleId: Int) {
        PASS_CODE(R.string.password_lock_text),
        WIPE_CODE(R.string.wipe_code_text),
        HIDE_CONVERSATION_CODE(R.string.hide_conversation_code_text)
    }

    private val titleView: TextView
    private val codeInput: EditText
    private val errorView: TextView

    /** Called with the typed code when the user taps OK. */
    var onCodeEntered: ((String) -> Unit)? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(24.getDp(), 48.getDp(), 24.getDp(), 24.getDp())
        setBackgroundColor(ContextCompat.getColor(context, R.color.app_background))
        inflate(context, R.layout.pass_code_entry, this)
        titleView = findViewById(R.id.pass_code_entry_title)
        codeInput = findViewById(R.id.pass_code_input)
        errorView = findViewById(R.id.pass_code_error)
        findViewById<TextView>(R.id.pass_code_button).apply {
            setText(R.string.ok)
            setOnClickListener { onCodeEntered?.invoke(codeInput.text.toString()) }
        }
    }

    fun showStep(step: ScreenStep) {
        titleView.setText(if (step == ScreenStep.STEP_CREATE) R.string.enter_new_code else R.string.enter_code_again)
        codeInput.text = null
        errorView.visibility = View.GONE
    }

    fun showError(messageId: Int) {
        errorView.setText(messageId)
        errorView.visibility = View.VISIBLE
    }
}
