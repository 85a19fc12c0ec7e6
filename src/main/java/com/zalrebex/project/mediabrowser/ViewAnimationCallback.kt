package com.zalrebex.project.mediabrowser

import android.graphics.Bitmap
import android.view.View

/** The image browser as its open/close animation (ImageAnimation) sees it. */
interface ViewAnimationCallback {
    /** The chat's thumbnail the current picture grows from or shrinks back into, if it is on screen. */
    fun getCurrentThumbView(): AnimatorView?
    fun getRootView(): View?
    fun getCurrentBitmap(): Bitmap?
    fun getViewAlpha(): Float?
    /** The picture that moves during the animation, over the pager. */
    fun getAnimateImage(): AnimateImageView?
    /** The closing animation ended: the browser goes. */
    fun onBackPressed()
    fun setViewPagerVisibility(visibility: Int)
    fun setBottomAndAppBarVisibility(visibility: Int)
    fun startViewAlphaAnimator(from: Float, to: Float, duration: Long)
}

/** A thumbnail in the chat: its view, the picture's bounds inside it and the picture as shown. */
interface AnimatorView {
    fun getView(): View?
    fun getBounds(): android.graphics.Rect?
    fun getBitmap(): Bitmap?
}
