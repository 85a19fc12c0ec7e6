package com.zalrebex.project.screens.utils

import android.view.View
import android.widget.TextView
import com.zalrebex.project.core.managers.OrientationManager

/** Lays the text out in the direction of the app's language. */
fun TextView.setUITextDirection() {
    textDirection = if (OrientationManager.isRtl()) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
}
