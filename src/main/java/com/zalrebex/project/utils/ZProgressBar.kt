package com.zalrebex.project.utils

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ProgressBar
import com.zalrebex.project.core.ZFramework.UIColor
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGRect

/**
 * The app's progress view: a spinning circle, or with isHorizontal a bar that shows a percentage
 * set with changeProgress.
 */
class ZProgressBar : ProgressBar {

    constructor(context: Context) : this(context, false)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, android.R.attr.progressBarStyle)

    constructor(context: Context, isHorizontal: Boolean) : super(
        context, null,
        if (isHorizontal) android.R.attr.progressBarStyleHorizontal else android.R.attr.progressBarStyle
    ) {
        if (isHorizontal) {
            isIndeterminate = false
            max = 100
        }
    }

    fun setProgressBarColor(color: UIColor) {
        val tint = ColorStateList.valueOf(color.color)
        progressTintList = tint
        indeterminateTintList = tint
    }

    /** Shows the view; a spinner turns while it is shown. */
    fun startAnimating() {
        visibility = VISIBLE
    }

    /** Sets the bar to the percentage, kept within 0 to 100. */
    fun changeProgress(percent: Int) {
        progress = percent.coerceIn(0, 100)
    }

    fun setFrame(frame: CGRect) {
        ZView.placeAt(this, frame)
    }
}
