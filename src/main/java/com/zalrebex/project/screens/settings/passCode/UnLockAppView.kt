package com.zalrebex.project.screens.settings.passCode

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.data.passCodeData.PassCodeData
import com.zalrebex.project.core.getDp
import com.zalrebex.project.services.PassCodeController
import com.zalrebex.project.utils.ProjectUtils
import kotlinx.coroutines.runBlocking
import java.lang.ref.WeakReference

/**
 * The cover the pass code lock puts over the app (ZUnLockManager shows it). It goes away when the
 * pass code is typed; the wipe code, when it is on, also deletes the user's data.
 */
class UnLockAppView(context: Context) : LinearLayout(context) {
    private val data = PassCodeData()
    private val codeInput: EditText
    private val errorView: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        setPadding(24.getDp(), 24.getDp(), 24.getDp(), 24.getDp())
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        inflate(context, R.layout.pass_code_entry, this)
        findViewById<TextView>(R.id.pass_code_entry_title).setText(R.string.enter_your_pass_code)
        codeInput = findViewById(R.id.pass_code_input)
        errorView = findViewById(R.id.pass_code_error)
        errorView.setText(R.string.wrong_pass_code)
        findViewById<TextView>(R.id.pass_code_button).apply {
            setText(R.string.unlock)
            setOnClickListener { checkCode() }
        }
        instance = WeakReference(this)
    }

    private fun checkCode() {
        val code = codeInput.text.toString()
        codeInput.text = null
        val wipe = data.wipePassCodeIsEnable() && code == runBlocking { data.readWipePassCode() }
        if (!wipe && (code.isEmpty() || code != runBlocking { data.readPassCode() })) {
            errorView.visibility = View.VISIBLE
            return
        }
        // Unlocked until the app next goes to the background.
        PassCodeController.setManualLock(false)
        PassCodeController.changeAppLockStatus(true)
        ZUnLockManager.hideUnLockView()
        if (wipe) {
            ProjectUtils.deleteUserData(Engine.getCurrentActivity(), false) {}
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (instance?.get() === this) {
            instance = null
        }
    }

    companion object {
        /** Set when the view is made, cleared when it goes away. */
        internal var instance: WeakReference<UnLockAppView>? = null

        /** The cover over the app, if there is one. */
        fun getInstance(): UnLockAppView? = instance?.get()

        fun isVisible(): Boolean = getInstance() != null
    }
}
