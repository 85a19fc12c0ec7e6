package com.zalrebex.project.screens.utils

import android.app.Activity
import android.content.res.ColorStateList
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.getDp

/** The width of the registration pages' continue buttons: 296dp, narrower on a narrow screen. */
fun getContinueButtonWith(): Int =
    minOf(296.getDp(), MainApplication.mainContext.resources.displayMetrics.widthPixels - 32.getDp())

/** Tints the button's background with enabledColor, or disabledColor while it is disabled. */
fun setTextViewTint(textView: TextView, activity: Activity?, enabledColor: Int, disabledColor: Int) {
    val context = activity ?: textView.context
    val states = arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf())
    val colors = intArrayOf(ContextCompat.getColor(context, disabledColor), ContextCompat.getColor(context, enabledColor))
    ViewCompat.setBackgroundTintList(textView, ColorStateList(states, colors))
}
