/*
 * Shows one AddContactNumbersItem and keeps its number in step with the field. configureItem binds
 * an item, and a text watcher writes each edit of the field back into the bound item's number. The
 * label, the field and the delete button sit in one row, and the field's weight gives it the free
 * width.
 */
package com.zalrebex.project.addcontact

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.utils.AddContactNumbersItem

/** A number's row of the add-contact screen: its label, the number, and delete (not when editing). */
class NumbersAdapterView(context: Context, isFromEdit: Boolean) : LinearLayout(context) {
    val contactNumberLabel = TextView(context).apply { setPadding(0, 0, getDp(8), 0) }
    val number = EditText(context).apply { inputType = InputType.TYPE_CLASS_PHONE }
    val deleteButton = Button(context).apply { text = "\u2715"; visibility = if (isFromEdit) GONE else VISIBLE }
    private var item: AddContactNumbersItem? = null

    init {
        addView(contactNumberLabel)
        addView(number, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(deleteButton)
        number.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                item?.number = s.toString()
            }
        })
    }

    fun configureItem(item: AddContactNumbersItem) {
        // Unbinding first matters because the setText below fires the watcher, which would
        // otherwise write the new item's number into the item this row showed before.
        this.item = null
        contactNumberLabel.text = item.type
        number.setText(item.number)
        this.item = item
    }
}
