package com.zalrebex.project.mediabrowser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import androidx.appcompat.widget.AppCompatImageView

/** The moving picture of the browser's animation: clipped at its top and bottom, with round corners, as a chat thumbnail is. */
class AnimateImageView(context: Context) : AppCompatImageView(context) {
    private var topClip = 0f
    private var bottomClip = 0f
    private var cornerRadius = 0f
    private val path = Path()

    fun setTopClip(value: Float) {
        topClip = value
        invalidate()
    }

    fun setBottomClip(value: Float) {
        bottomClip = value
        invalidate()
    }

    fun setCornerRadius(value: Float) {
        cornerRadius = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        path.reset()
        path.addRoundRect(RectF(0f, topClip, width.toFloat(), height - bottomClip), cornerRadius, cornerRadius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(path)
        super.onDraw(canvas)
        canvas.restore()
    }
}
