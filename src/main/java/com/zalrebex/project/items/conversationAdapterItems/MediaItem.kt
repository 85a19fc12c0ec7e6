/*
 * Draws a picture bubble directly on the canvas. updateItem collects bitmaps for up to four parts
 * (only one unless the message is combined), counts the parts left over, and picks a kind label.
 * onMeasure fixes a square 200dp picture area plus padding and the date, and onDraw paints either
 * one cell or a 2×2 grid plus a caption. Bitmaps come from CacheManager or are decoded from
 * thumbPath, else filePath. They are downsampled by powers of two and cached by path. Decoding
 * runs on the calling thread during updateItem.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.getSp
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.CacheManager
import res.ColorRes
import res.StringRes

/**
 * A picture bubble: an image, a video's frame, a sticker or a shared location; an album shows up
 * to four of its parts with the count of the rest. A picture not on the device shows its kind in
 * a plain box (while it comes from the file store: that it loads, or a tap to load it). A tap
 * opens the picture (a location, its map); a long press starts the selection.
 */
class MediaItem(context: Context) : BaseItem(context) {
    private var position = 0
    /**
     * A null entry marks a part with no picture; it still keeps its slot in the grid.
     */
    private val pictures = ArrayList<Bitmap?>()
    private var label = ""
    private var more = 0
    private val boxPaint = Paint().apply { color = ContextCompat.getColor(context, ColorRes.conversation_media_placeholder) }
    private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = getSp(14f)
        color = ContextCompat.getColor(context, ColorRes.conversation_messages_text_color)
    }
    private val side = getDp(200)
    private val padding = getDp(4)

    fun updateItem(message: ZangiMessage, position: Int) {
        this.position = position
        this.message = message
        val parts = if (message.isCombinedMessage) message.combinedMessages else listOf(message)
        pictures.clear()
        parts.take(4).forEach { pictures.add(picture(it)) }
        // An album of 6 parts gives 4 pictures and more = 2. An empty combined list gives no
        // pictures and more = 0.
        more = parts.size - pictures.size
        label = context.getString(
            when {
                message.messageType == MessageType.location -> StringRes.conversation_location
                message.messageType == MessageType.sticker -> StringRes.conversation_sticker
                message.isVideoMessage -> StringRes.conversation_video
                else -> StringRes.conversation_photo
            }
        )
        initReactionView()
    }

    /** The part's picture, decoded at most the bubble's size and kept in the cache. */
    private fun picture(part: ZangiMessage): Bitmap? {
        // The thumbnail is preferred over the full file; with neither, the part has no picture.
        val path = part.thumbPath ?: part.filePath ?: return null
        CacheManager.getBitmap(path)?.let { return it }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // A bounds decode that fails leaves outWidth at or below 0, and then no picture is shown.
        if (bounds.outWidth <= 0) return null
        var sample = 1
        // Only the width is tested. For example, with side 400px and width 1600: 1600/2 = 800 ≥
        // 400 gives 2, 1600/4 = 400 ≥ 400 gives 4, and 1600/8 = 200 < 400 stops. The result is
        // sample 4 and a decoded width of 400.
        while (bounds.outWidth / (sample * 2) >= side) sample *= 2
        // A failed decode returns null and caches nothing.
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?.also { CacheManager.addBitmap(path, it) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dateWidthSpec = MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST)
        messageDate.measure(dateWidthSpec, MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        baseItemWidth = side + padding * 2
        // The height is the picture area, both paddings, the date and the space below it.
        baseItemHeight = side + padding * 2 + messageDate.measuredHeight + timeBottomPadding
        measureReactionView()
        setMeasuredDimension(baseItemWidth + reactionMarginWidth, baseItemHeight + reactionMarginHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The date sits under the picture area, half of timeBottomPadding lower.
        val top = padding + side + timeBottomPadding / 2
        val left = measuredWidth - messageDate.measuredWidth - timeRightPadding
        messageDate.layout(left, top, left + messageDate.measuredWidth, top + messageDate.measuredHeight)
        layoutReactionView()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // One picture fills the area. Two or more use a 2×2 grid: with 3 pictures, index 0 is
        // top-left, 1 top-right and 2 bottom-left, and the bottom-right cell stays empty.
        val cells = if (pictures.size > 1) 2 else 1
        // Integer division can leave a pixel or so unused at the grid's far edges.
        val cell = side / cells
        pictures.forEachIndexed { i, bitmap ->
            val frame = Rect(padding + (i % cells) * cell, padding + (i / cells) * cell, padding + (i % cells + 1) * cell, padding + (i / cells + 1) * cell)
            // A null source rectangle stretches the whole bitmap into the cell, ignoring its
            // aspect ratio.
            if (bitmap != null) canvas.drawBitmap(bitmap, null, frame, null) else canvas.drawRect(RectF(frame), boxPaint)
        }
        // fileState() text wins when present. Otherwise the caption is the label, with "+2"
        // appended when two parts are left over.
        val caption = fileState() ?: if (more > 0) "$label +$more" else label
        // The caption is drawn only when no picture was found at all, or when some parts are left
        // over.
        if (pictures.none { it != null } || more > 0) {
            // Drawn at the bottom-left of the picture area, with the text's descent one padding
            // above its bottom.
            canvas.drawText(caption, padding * 3f, padding + side - labelPaint.descent() - padding, labelPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches on an unbound item are not consumed.
        val message = message ?: return false
        return onBubbleTouch(event, position) {
            when (message.messageType) {
                MessageType.location -> delegate?.loadMap(message)
                else -> delegate?.mediaImageClick(position, message, this, message.filePath ?: "")
            }
        }
    }
}
