/*
 * Builds a vertical dialog body in code: a panel with a bold title at the top and a right-aligned
 * row holding a cancel and an OK text button. The constructor creates the title and adds it at
 * once, but the button row is only built and filled, not attached. Subclasses add their own
 * content below the title through the protected fields and then call addButtonsToParent, so the
 * buttons end up last. Callers set the title text and the click listeners on the exposed views
 * themselves.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.setHorizontalPaddings
import com.zalrebex.project.core.setPaddingBottom
import com.zalrebex.project.core.setPaddingTop
import com.zalrebex.project.core.setPaddings

import res.ColorRes
import res.DrawableRes
import res.StringRes

open class BaseCustomDialogLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    /**
     * Added as the first child during init; no text is set here, so subclasses must supply it.
     */
    protected var titleTextView: TextView? = null
    /**
     * Public so callers can attach click handlers; it is created with the cancel string and no
     * listener.
     */
    var cancelButton: TextView? = null
    var okButton: TextView? = null
    /**
     * Holds cancel then OK, in that order, because createCancelButton runs before createOkButton.
     */
    protected var buttonsContainer: LinearLayout? = null

    init {
        orientation = VERTICAL
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        )

        // Padding is 16dp on the left, right and top but only 8dp at the bottom; each button also
        // carries its own 8dp padding inside the row.
        setHorizontalPaddings(16.getDp())
        setPaddingTop(16.getDp())
        setPaddingBottom(8.getDp())
        layoutParams = params
        setBackgroundResource(DrawableRes.login_dialog_bg)
        // The title is added as a child here, so it is always child 0, while the buttons container
        // is only created and must be attached later.
        createTitle()
        createButtonsContainer()
    }

    private fun createButtonsContainer() {
        buttonsContainer = LinearLayout(context)
        buttonsContainer!!.orientation = HORIZONTAL
        var params = LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        buttonsContainer!!.layoutParams = params
        // Gravity.END right-aligns the row within this vertical layout; it is set on the same
        // params object already given to the container.
        params.gravity = Gravity.END

        createCancelButton()
        createOkButton()
    }

    private fun createCancelButton() {
        cancelButton = TextView(context)
        cancelButton!!.background = ContextCompat.getDrawable(
            context, DrawableRes.custom_dialog_button_click_riple_hover
        )
        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        cancelButton!!.layoutParams = params
        // A 28dp end margin separates cancel from the OK button that follows it in the row.
        params.setMarginEnd(28.getDp())

        cancelButton!!.setPaddings(8.getDp())
        cancelButton!!.gravity = Gravity.END
        cancelButton!!.setText(StringRes.cancel)
        cancelButton!!.setTextColor(ContextCompat.getColor(context, ColorRes.app_main_blue_color))
        cancelButton!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)
        cancelButton!!.typeface = Typeface.DEFAULT_BOLD
        buttonsContainer!!.addView(cancelButton)
    }

    private fun createOkButton() {
        okButton = TextView(context)
        okButton!!.background = ContextCompat.getDrawable(
            context, DrawableRes.custom_dialog_button_click_riple_hover
        )
        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        okButton!!.layoutParams = params
        okButton!!.setText(StringRes.ok)
        okButton!!.setPaddings(8.getDp())
        okButton!!.gravity = Gravity.END
        okButton!!.setTextColor(ContextCompat.getColor(context, ColorRes.app_main_blue_color))
        okButton!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)
        okButton!!.typeface = Typeface.DEFAULT_BOLD
        buttonsContainer!!.addView(okButton)
    }

    private fun createTitle() {
        titleTextView = TextView(context)
        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        titleTextView!!.layoutParams = params
        params.bottomMargin = 16.getDp()
        titleTextView!!.setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        titleTextView!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f)
        titleTextView!!.typeface = Typeface.DEFAULT_BOLD
        addView(titleTextView)
    }

    fun addButtonsToParent() {
        // Call once, after the subclass has added its content; a second call fails because the
        // container already has a parent, and calling it before adding content puts the buttons
        // above that content.
        addView(buttonsContainer)
    }
}
