package com.zalrebex.project.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.MainApplication
import kotlin.math.roundToInt

private val density: Float
    get() = MainApplication.mainContext.resources.displayMetrics.density

/** dp to pixels, rounded. */
fun getDp(value: Int): Int = (value * density).roundToInt()

/** dp to pixels. */
fun getDp(value: Float): Float = value * density

/** sp to pixels, rounded. */
fun getSp(value: Int): Int = (value * MainApplication.mainContext.resources.displayMetrics.scaledDensity).roundToInt()

/** sp to pixels. */
fun getSp(value: Float): Float = value * MainApplication.mainContext.resources.displayMetrics.scaledDensity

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
