package com.zalrebex.project.core.ZFramework

import android.graphics.Color

/** A colour given by red, green, blue and alpha parts from 0 to 1, or by an ARGB int. */
class UIColor(val red: Float, val green: Float, val blue: Float, val alpha: Float) {

    constructor(color: Int) : this(Color.red(color) / 255f, Color.green(color) / 255f,
        Color.blue(color) / 255f, Color.alpha(color) / 255f)

    /** The ARGB int Android views take. */
    val color: Int
        get() = Color.argb(part(alpha), part(red), part(green), part(blue))

    private fun part(value: Float) = (value * 255f + 0.5f).toInt().coerceIn(0, 255)

    companion object {
        val white = UIColor(1f, 1f, 1f, 1f)
        val black = UIColor(0f, 0f, 0f, 1f)
        val clear = UIColor(0f, 0f, 0f, 0f)
    }
}
