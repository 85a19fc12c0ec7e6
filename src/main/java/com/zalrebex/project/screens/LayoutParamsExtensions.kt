package com.zalrebex.project.screens

import android.view.ViewGroup

/** Sets the margin at the end of the line: the right in left-to-right layouts, the left in right-to-left ones. */
fun ViewGroup.MarginLayoutParams.setSafeMarginEnd(margin: Int) {
    marginEnd = margin
}

/** Whether the view is in a window (so its place on screen means something). */
val android.view.View.sIsAttachedToWindow: Boolean
    get() = isAttachedToWindow
