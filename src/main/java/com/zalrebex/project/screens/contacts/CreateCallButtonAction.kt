/*
 * Styles a call button with a top icon, a label and text colors that change with its enabled
 * state. The icon is loaded first, outside mainThread, and all changes to the button are then made
 * inside the mainThread block.
 */
package com.zalrebex.project.screens.contacts

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.widget.Button
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.utils.mainThread
import res.ColorRes

/**
 * Creates a call button with drawable, enabled/disabled colors, and text from resources.
 *
 * @property button The button to customize
 * @property res Drawable resource for the button icon
 * @property textRes String resource for the button label
 * @property view The fragment view for text size
 */
class CreateCallButtonAction(private val button: Button, private val res: Int, private val textRes: Int, private val view: ContactInfoFragmentView) : () -> Unit {
    override fun invoke() {
        var drawable: Drawable? = null
        try {
            // Any exception while loading leaves drawable null, so the button ends up with no top
            // icon instead of the action failing.
            drawable = button.context.resources.getDrawable(res, button.context.theme)
        } catch (e: Exception) {}
        mainThread {
            // mutate gives this drawable its own state, so later changes to it don't spread to
            // other users of the same resource.
            drawable?.mutate()
            // Only the top slot gets the icon; the start, end and bottom slots are cleared.
            button.setCompoundDrawablesWithIntrinsicBounds(
                null,
                drawable,
                null,
                null
            )

            // States are matched in order: enabled first, then not enabled, so a disabled button
            // falls to the second color.
            val states = arrayOf(
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_enabled)
            )
            // Colors pair by index with states: the call-button color when enabled, gray when
            // disabled. The theme-aware getColor overload exists only from API 23 (M), so older
            // versions go through ContextCompat.
            val colors = intArrayOf(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) button.resources.getColor(
                    ColorRes.contact_info_call_button_color,
                    button.context.theme
                )
                else ContextCompat.getColor(
                    button.context,
                    ColorRes.contact_info_call_button_color
                ),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) button.resources.getColor(
                    ColorRes.color_gray,
                    button.context.theme
                )
                else ContextCompat.getColor(button.context, ColorRes.color_gray)
            )
            val myList = ColorStateList(states, colors)
            button.setTextColor(myList)
            button.setText(button.context.resources.getText(textRes))
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, view.TEXT_SIZE_CALL_BUTTON)
            // The button keeps a height of at least two lines, even for short labels.
            button.setMinLines(2)
        }
    }
}
