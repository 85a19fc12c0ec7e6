package com.zalrebex.project.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.Constants
import kotlin.math.roundToInt

private val density: Float
    get() = MainApplication.mainContext.resources.displayMetrics.density

/** dp to pixels, rounded. */
fun getDp(value: Int): Int = (value * density).roundToInt()

/** dp to pixels. */
fun getDp(value: Float): Float = value * density

/** sp to pixels, rounded; at the text size the user chose (FONT_SCALE_SIZE). */
fun getSp(value: Int): Int = getSp(value.toFloat()).roundToInt()

/** sp to pixels, at the text size the user chose (FONT_SCALE_SIZE). */
fun getSp(value: Float): Float =
    value * MainApplication.mainContext.resources.displayMetrics.scaledDensity * ZangiConfigurationService.getFloat(Constants.FONT_SCALE_SIZE, 1f)

@JvmName("intGetDp")
fun Int.getDp(): Int = getDp(this)

@JvmName("floatGetDp")
fun Float.getDp(): Float = getDp(this)

val Int.dp: Int
    @JvmName("intDp") get() = getDp(this)

val Float.dp: Float
    @JvmName("floatDp") get() = getDp(this)

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.isShow(): Boolean = visibility == View.VISIBLE

/** Takes the view out of its parent, if it has one. */
/** The theme's ripple on touch, as a list row or a button without its own background has. */
fun View.setDefaultSelectableBackground() {
    val value = android.util.TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
    setBackgroundResource(value.resourceId)
}

fun View.removeFromSuperview() {
    (parent as? ViewGroup)?.removeView(this)
}

fun View.setPaddings(padding: Int) {
    setPadding(padding, padding, padding, padding)
}

fun View.setHorizontalPaddings(padding: Int) {
    setPadding(padding, paddingTop, padding, paddingBottom)
}

fun View.setVerticalPaddings(padding: Int) {
    setPadding(paddingLeft, padding, paddingRight, padding)
}

fun View.setPaddingTop(padding: Int) {
    setPadding(paddingLeft, padding, paddingRight, paddingBottom)
}

fun View.setPaddingBottom(padding: Int) {
    setPadding(paddingLeft, paddingTop, paddingRight, padding)
}

/** Draws the drawable into a new bitmap of the given size. */
fun Drawable.toBitmap(width: Int, height: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    setBounds(0, 0, width, height)
    draw(canvas)
    return bitmap
}

/** The bitmap scaled to width by height and cut to a circle (an oval for unequal sides). */
fun Bitmap.roundBitmap(width: Int, height: Int): Bitmap {
    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    canvas.drawOval(RectF(0f, 0f, width.toFloat(), height.toFloat()), paint)
    paint.xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(Bitmap.createScaledBitmap(this, width, height, true), 0f, 0f, paint)
    return result
}

/** Where the view is on the screen: its left and top, in pixels. */
fun View.getLocationOnScreen(): IntArray {
    val location = IntArray(2)
    getLocationOnScreen(location)
    return location
}
