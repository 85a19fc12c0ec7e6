package com.zalrebex.project.screens.widget

import android.content.Context
import androidx.appcompat.widget.AppCompatCheckBox

/** A list row's check mark: the row takes the taps and ticks or unticks it with setCheked. */
class CustomCheckBox(context: Context) : AppCompatCheckBox(context) {

    init {
        isClickable = false
        isFocusable = false
    }

    fun setCheked(checked: Boolean) {
        isChecked = checked
    }
}
