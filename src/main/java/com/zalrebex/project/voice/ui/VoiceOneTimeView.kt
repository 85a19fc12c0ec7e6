/*
 * Shows one image that serves as a one-time toggle: isChecked switches between the normal and
 * selected icon, and the image's alpha serves as animation progress. The image is sized to the
 * view's bounds at creation and again on every layout. play jumps straight to full opacity and
 * calls its completion at once, and revertOldAnimationValues puts everything back to unchecked and
 * hidden.
 */
package com.zalrebex.project.voice.ui

import android.content.Context

import com.zalrebex.project.core.ZFramework.ZImageView
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGRect

import res.DrawableRes

import callback.Completion

class VoiceOneTimeView : ZView {

    private lateinit var oneTimeImageView: ZImageView
    private var completition: Completion? = null
    private var sequence: Boolean? = null

    constructor(context: Context) : super(context)

    constructor(frame: CGRect, context: Context) : super(frame, context)

    init {
        createLockImageView()
    }

    private fun createLockImageView() {
        oneTimeImageView = ZImageView(context)
        oneTimeImageView.setImage(DrawableRes.ic_one_time_icon)
        // Bounds may still be empty at this point; layoutSubviews sets the frame again once the
        // size is known.
        oneTimeImageView.setFrame(bounds)
        // Starts fully transparent, with an animation progress of zero.
        oneTimeImageView.alpha = 0f
        addView(oneTimeImageView)
    }

    fun addTarget(completition: Completion) {
        this.completition = completition
    }

    var isChecked: Boolean = false
        set(value) {
            field = value
            if (value) {
                oneTimeImageView.setImage(DrawableRes.ic_one_time_icon_selected)
            } else {
                oneTimeImageView.setImage(DrawableRes.ic_one_time_icon)
            }
        }

    fun getAnimationProgress() = oneTimeImageView.alpha

    fun setAnimationProgress(value: Float) {
        oneTimeImageView.alpha = value
    }

    override fun layoutSubviews() {
        super.layoutSubviews()
        oneTimeImageView.setFrame(bounds)
    }

    override fun onAppAppearanceModeChange() {
        super.onAppAppearanceModeChange()
    }

    fun play(completion: Completion) {
        setAnimationProgress(1.0f)
        // There is no animation, so the completion runs synchronously before play returns.
        completion.completed()
    }

    fun revertOldAnimationValues() {
        sequence = true
        isChecked = false
        setAnimationProgress(0.0f)
    }

}
