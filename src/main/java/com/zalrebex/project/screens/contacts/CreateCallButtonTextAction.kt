package com.zalrebex.project.screens.contacts

import android.util.TypedValue
import android.widget.Button
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.utils.mainThread

/**
 * Sets a call button's compound drawable, text color (from view), text string, and text size.
 *
 * @property button The button to customize
 * @property res Drawable resource
 * @property view The fragment view for color state list and text size
 * @property callText The text to display
 */
class CreateCallButtonTextAction(private val button: Button, private val res: Int, private val view: ContactInfoFragmentView, private val callText: String) : () -> Unit {
    override fun invoke() {
        // Loaded outside mainThread. An unknown resource id throws here rather than leaving the
        // icon empty.
        val drawable = ContextCompat.getDrawable(
            button.context,
            res
        )
        mainThread {
            button.setCompoundDrawablesWithIntrinsicBounds(
                null,
                drawable,
                null,
                null
            )
            // The color comes from the view's shared colorStateList instead of being built per
            // button.
            button.setTextColor(view.colorStateList)
            button.setText(callText)
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, view.TEXT_SIZE_CALL_BUTTON)
            // Uses the same two-line minimum as CreateCallButtonAction.
            button.setMinLines(2)
        }
    }
}
