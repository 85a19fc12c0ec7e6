/*
 * The three public methods share linkAt and differ only in what they do with a hit. A tap sends
 * the url to onClickListener, a long press sends it to onLongClickListener, and isLinkPressed only
 * reports. The first two return true on a hit even when listener is null, so the caller still
 * consumes the touch. position is set on each bind and passed through unchanged.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.graphics.Rect
import android.text.Layout
import android.text.Spannable
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.interfaces.LinkMovementMethodClickListener

/**
 * Finds the link under a touch on a bubble's laid-out text (drawn at offsetX, offsetY inside
 * frame) and hands its url to the row's listener with the row's position.
 */
class ItemLinkMovementMethod(private val view: View) {
    var listener: LinkMovementMethodClickListener? = null
    var position = 0

    fun onClickListener(offsetX: Int, offsetY: Int, layout: Layout, text: Spannable, event: MotionEvent, frame: Rect): Boolean {
        val url = linkAt(offsetX, offsetY, layout, text, event.x.toInt(), event.y.toInt(), frame) ?: return false
        listener?.onClickListener(view, url, position)
        return true
    }

    fun onLongClickListener(offsetX: Int, offsetY: Int, layout: Layout, text: Spannable, point: CGPoint, frame: Rect): Boolean {
        val url = linkAt(offsetX, offsetY, layout, text, point.x.toInt(), point.y.toInt(), frame) ?: return false
        listener?.onLongClickListener(view, url, position)
        return true
    }

    fun isLinkPressed(offsetX: Int, offsetY: Int, layout: Layout, text: Spannable, event: MotionEvent, frame: Rect): Boolean =
        linkAt(offsetX, offsetY, layout, text, event.x.toInt(), event.y.toInt(), frame) != null

    private fun linkAt(offsetX: Int, offsetY: Int, layout: Layout, text: Spannable, x: Int, y: Int, frame: Rect): String? {
        // The touch must be inside frame and not above or left of the text origin.
        if (!frame.contains(x, y) || x < offsetX || y < offsetY) return null
        // Converts to layout coordinates: for example, with offsetX 16, a touch at x 100 becomes
        // 84.
        val line = layout.getLineForVertical(y - offsetY)
        // A touch past the end of a shorter line counts as no link; otherwise
        // getOffsetForHorizontal would snap it to the line's last character.
        if (x - offsetX > layout.getLineRight(line)) return null
        val offset = layout.getOffsetForHorizontal(line, (x - offsetX).toFloat())
        // If several URLSpans cover the offset, the first is used.
        return text.getSpans(offset, offset, URLSpan::class.java).firstOrNull()?.url
    }
}
