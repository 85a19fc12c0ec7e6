/*
 * Gives the app's black text colour, read from the given context's resources, through the one
 * shared instance that the private constructor allows.
 */
package com.zalrebex.project.core.color.managers

import android.content.Context
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.ZFramework.UIColor

/** The app's text colours. */
class Color private constructor() {
    fun getBlackTextColor(context: Context): UIColor = UIColor(ContextCompat.getColor(context, R.color.color_black_text_color))

    companion object {
        val instance = Color()
    }
}
