package com.zalrebex.project.core.managers

import android.graphics.Paint
import android.text.TextPaint
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.getSp
import res.ColorRes

/** The paints of the chat's text bubbles, at the text size chosen when each is asked for: emoji-only texts of one, two, three and more emoji, and outgoing text. */
object PaintManager {
    private fun paint(sp: Float) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = getSp(sp) }

    private val paint1 get() = paint(38f)
    private val paint2 get() = paint(32f)
    private val paint3 get() = paint(26f)
    private val paint4 get() = paint(20f)
    private val outgoing
        get() = paint(16f).apply {
            color = ContextCompat.getColor(MainApplication.mainContext, ColorRes.conversation_outgoing_text_color)
            linkColor = ContextCompat.getColor(MainApplication.mainContext, ColorRes.link_color)
        }

    fun getPaint1InTextItem(): TextPaint = paint1

    fun getPaint2InTextItem(): TextPaint = paint2

    fun getPaint3InTextItem(): TextPaint = paint3

    fun getPaint4InTextItem(): TextPaint = paint4

    fun getPaintStaticLayoutInTextItemOutGoing(): TextPaint = outgoing
}
