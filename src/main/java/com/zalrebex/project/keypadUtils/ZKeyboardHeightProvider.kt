package com.zalrebex.project.keypadUtils

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

/**
 * Measures the on-screen keyboard of activity: the part of the window the visible frame leaves
 * out at the bottom. Between start and close it tells the observer each change.
 */
class ZKeyboardHeightProvider(private val activity: Activity?) {
    private var observer: ZKeyboardHeightObserver? = null
    private var lastHeight = -1
    private val listener = ViewTreeObserver.OnGlobalLayoutListener { measure() }

    fun start() {
        activity?.window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(listener)
    }

    fun close() {
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
        observer = null
    }

    fun setKeyboardHeightObserver(observer: ZKeyboardHeightObserver?) {
        this.observer = observer
    }

    private fun measure() {
        val root = activity?.window?.decorView ?: return
        val visible = Rect()
        root.getWindowVisibleDisplayFrame(visible)
        val navBar = root.rootWindowInsets?.stableInsetBottom ?: 0
        val height = (root.rootView.height - visible.bottom - navBar).coerceAtLeast(0)
        if (height != lastHeight) {
            lastHeight = height
            observer?.onKeyboardHeightChanged(height, activity.resources.configuration.orientation)
        }
    }
}
