/*
 * Draws four ImageTextView buttons inside one plain View instead of as child views. The sheet
 * measures, lays out, draws and routes touches to each button itself. Each button gets an
 * equal-width cell with a square icon of bottom_sheet_icons_background_size centred in it, and
 * reports taps to the delegate with its ButtonsType.
 */
package com.zalrebex.project.screens.sms

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.project.screens.ImageTextView
import com.zalrebex.project.screens.ImageTextViewDelegate
import res.DrawableRes
import res.StringRes

/** A chat's attachment sheet: a row of buttons (gallery, file, contact, location), each an icon over its name. */
@SuppressLint("ViewConstructor")
class AttachmentSheetView(context: Context, delegate: ImageTextViewDelegate) : View(context) {
    /**
     * The list order is the left-to-right order on screen.
     */
    private val buttons = listOf(
        button(StringRes.conversation_attach_gallery, DrawableRes.ic_attach_gallery, ImageTextView.ButtonsType.GALLERY, delegate),
        button(StringRes.conversation_attach_file, DrawableRes.ic_attach_file, ImageTextView.ButtonsType.FILE, delegate),
        button(StringRes.conversation_attach_contact, DrawableRes.ic_attach_contact, ImageTextView.ButtonsType.CONTACT, delegate),
        button(StringRes.conversation_location, DrawableRes.ic_attach_location, ImageTextView.ButtonsType.LOCATION, delegate)
    )

    private fun button(text: Int, icon: Int, type: ImageTextView.ButtonsType, delegate: ImageTextViewDelegate) =
        ImageTextView(context, context.getString(text), ContextCompat.getDrawable(context, icon)?.mutate(),
            ContextCompat.getDrawable(context, DrawableRes.attach_button_background)?.mutate(), type, delegate).also {
            it.alpha = 255
            it.isSwitchSelectedOrUnselectedMode = true
            // The icon padding is a quarter of the icon size, the same quarter onLayout uses as
            // the offset from the top.
            it.drawablePadding = resources.getDimensionPixelOffset(res.DimenRes.bottom_sheet_icons_background_size) / 4
        }

    /** The buttons side by side, each as wide as the sheet over their count. */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val size = resources.getDimensionPixelOffset(res.DimenRes.bottom_sheet_icons_background_size)
        // Worked example: a 1080 px sheet with 4 buttons gives 270 px cells. With a 160 px icon,
        // button 1 starts at 270 + (270 - 160) / 2 = 325.
        val cell = (right - left) / buttons.size
        buttons.forEachIndexed { i, button ->
            val x = i * cell + (cell - size) / 2
            // Each button sits a quarter of the icon size below the top padding, for example 40 px
            // for a 160 px icon, and is exactly one icon size square.
            button.onLayout(x, paddingTop + size / 4, x + size, paddingTop + size / 4 + size)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // super measures the sheet first. Each button may then use at most its cell's width, for
        // example 270 px of a 1080 px sheet.
        val cell = MeasureSpec.makeMeasureSpec(measuredWidth / buttons.size, MeasureSpec.AT_MOST)
        buttons.forEach { it.onMeasure(cell, heightMeasureSpec) }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The buttons are drawn in list order onto the sheet's own canvas.
        buttons.forEach { it.onDraw(canvas) }
    }

    /**
     * any stops at the first button that takes the event, and the sheet consumes the touch only if
     * some button does.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = buttons.any { it.onTouchEvent(event) }
}
