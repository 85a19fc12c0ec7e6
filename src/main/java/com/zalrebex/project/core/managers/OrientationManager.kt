package com.zalrebex.project.core.managers

import android.view.View
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.gifs.CGRect

/** The layout direction of the app's language, and frames mirrored for it. */
object OrientationManager {

    /** True when the app's current language is written right to left. */
    fun isRtl(): Boolean =
        MainApplication.mainContext.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /**
     * The frame as it stands in a right-to-left layout: mirrored within the parent's width when the
     * language is right to left, else a copy of it.
     */
    fun getOrientedFrame(frame: CGRect, parentFrame: CGRect): CGRect {
        val oriented = frame.copy()
        if (isRtl()) {
            oriented.origin.x = parentFrame.width - frame.minX - frame.width
        }
        return oriented
    }

    /** As getOrientedFrame: a left-hand layout would mirror it too, but only the language's direction exists here. */
    fun getOrientedFrameLeftHand(frame: CGRect, parentFrame: CGRect): CGRect = getOrientedFrame(frame, parentFrame)
}
