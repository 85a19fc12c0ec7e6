/*
 * A vertical layout for the number dialog: a phone-keypad field above a Save button. Both are
 * public, so the dialog can read the entry and handle the click.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.zalrebex.project.core.getDp
import res.StringRes

/** The keypad dialog's content: the number field (dial-pad input) and Save. */
class ZangiNumberDialogUI(context: Context) : LinearLayout(context) {
    val fillOutEditText = EditText(context).apply {
        // TYPE_CLASS_PHONE brings up the phone dial pad instead of the full keyboard.
        inputType = InputType.TYPE_CLASS_PHONE
        hint = context.getString(StringRes.contact_info_id_number)
    }
    val saveButton = Button(context).apply { setText(StringRes.save) }

    init {
        orientation = VERTICAL
        setPadding(getDp(16), getDp(16), getDp(16), getDp(8))
        addView(fillOutEditText)
        addView(saveButton)
    }
}
