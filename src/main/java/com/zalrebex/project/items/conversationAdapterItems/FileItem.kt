/*
 * Draws a file bubble directly on the canvas rather than with child text views. updateItem
 * computes the display name, the size text and, for a PDF present at filePath, a preview object
 * that loads its bitmap and calls onImageLoaded to redraw. onMeasure fixes the width at 220dp and
 * adds up the preview, the padding, two text lines and the date. onLayout puts the date at the
 * bottom end, and onDraw paints the preview, the name and the size line. All three read the fields
 * set in updateItem.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.text.TextUtils
import android.text.format.Formatter
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.getSp
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import java.io.File
import java.lang.ref.WeakReference
import res.ColorRes
import res.StringRes

/**
 * A file bubble: the file's name and size (a voice message: its kind), with the first page of a
 * PDF that is on the device above them. A tap opens the message's menu; a long press starts the
 * selection.
 */
class FileItem(context: Context) : BaseItem(context), FileItemPreviewImageLoader {
    private var position = 0
    private var name = ""
    private var size = ""
    private val padding = getDp(8)
    private val width = getDp(220)
    private val previewHeight = getDp(120)
    private var preview: FileItemPreviewImage? = null
    private val namePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = getSp(15f)
        color = ContextCompat.getColor(context, ColorRes.conversation_messages_text_color)
    }
    private val sizePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = getSp(12f)
        color = ContextCompat.getColor(context, ColorRes.conversation_message_date_color)
    }

    fun updateItem(message: ZangiMessage, position: Int) {
        this.position = position
        this.message = message
        val info = message.zangiFileInfo
        // For voice messages the name is a fixed label. Otherwise it is fileName, plus a dot and
        // fileType when a type is set: "report" and "pdf" give "report.pdf". Without a fileName
        // the message text is used, and without that, an empty string.
        name = if (message.messageType == MessageType.voice) context.getString(StringRes.conversation_voice_message)
            else info?.fileName?.let { if (info.fileType.isNullOrEmpty()) it else "$it.${info.fileType}" } ?: message.msg ?: ""
        // The name is cut in the middle to fit the bubble width minus both paddings, so a long
        // name keeps both its start and its extension.
        name = TextUtils.ellipsize(name, namePaint, (width - padding * 2).toFloat(), TextUtils.TruncateAt.MIDDLE).toString()
        // A missing or zero size leaves the line empty.
        size = if (info != null && info.fileSize > 0) Formatter.formatShortFileSize(context, info.fileSize) else ""
        val path = message.filePath
        // A preview is made only when there is a path, the extension (ext, else fileType) is "pdf"
        // in any case, and the file exists. Otherwise it is set to null, so a reused bubble drops
        // an old preview.
        preview = if (path != null && "pdf".equals(message.ext ?: info?.fileType, true) && File(path).exists()) {
            FileItemPreviewImage(CGRect(padding.toFloat(), padding.toFloat(), (width - padding * 2).toFloat(), previewHeight.toFloat())).also {
                it.message = message
                it.delegate = WeakReference(this)
                // The load is keyed by msgId, falling back to the path.
                it.loadBitmap(path, message.msgId ?: path)
            }
        } else null
        initReactionView()
    }

    override fun onImageLoaded() {
        // A redraw is enough here: onMeasure already reserves the preview's height whenever a
        // preview exists.
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The date may be at most its text width plus its end padding wide, and exactly its text
        // height tall.
        val dateWidthSpec = MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST)
        messageDate.measure(dateWidthSpec, MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        baseItemWidth = width
        // With a preview, the height adds previewHeight plus one padding above the text. For
        // example, with padding 16, preview 240, font spacings 40 and 32, and a date 30 tall:
        // 240+16+32+72+30 = 390.
        baseItemHeight = (if (preview != null) previewHeight + padding else 0) + padding * 2 +
            (namePaint.fontSpacing + sizePaint.fontSpacing).toInt() + messageDate.measuredHeight
        measureReactionView()
        // Reaction margins are added outside the bubble's own size.
        setMeasuredDimension(baseItemWidth + reactionMarginWidth, baseItemHeight + reactionMarginHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val top = baseItemHeight - messageDate.measuredHeight - timeBottomPadding
        // measuredWidth includes the reaction margin, so the date's x position depends on it.
        val left = measuredWidth - messageDate.measuredWidth - timeRightPadding
        messageDate.layout(left, top, left + messageDate.measuredWidth, top + messageDate.measuredHeight)
        layoutReactionView()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        preview?.onDraw(canvas)
        // Text starts below the preview, plus one padding, when a preview exists.
        val top = padding + (if (preview != null) previewHeight + padding else 0).toFloat()
        // ascent() is negative, so subtracting it puts the baseline where the glyph tops sit at
        // top.
        canvas.drawText(name, padding.toFloat(), top - namePaint.ascent(), namePaint)
        // Drawn one name line lower. When fileState() gives text, it replaces the size.
        canvas.drawText(fileState() ?: size, padding.toFloat(), top + namePaint.fontSpacing - sizePaint.ascent(), sizePaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches on an unbound item are not consumed.
        val message = message ?: return false
        return onBubbleTouch(event, position) {
            delegate?.bubbleClick(position, message)
        }
    }
}
