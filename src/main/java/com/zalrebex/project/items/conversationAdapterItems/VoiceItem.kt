package com.zalrebex.project.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.Categories
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.getSp
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.voice.managers.MediaAutoPlayNextManager
import com.zalrebex.project.voice.managers.VoiceManager
import res.ColorRes
import res.DrawableRes
import res.StringRes

/**
 * A voice message's bubble: play/pause, the progress of the shared player (MediaAutoPlayNextManager)
 * on this voice and its time (the message's text holds its length in seconds). Playing a voice
 * makes its chat's voices the player's list, so the next one plays when it ends; a one-time voice
 * plays in its overlay.
 */
class VoiceItem(context: Context) : BaseItem(context) {
    private var position = 0
    private val padding = getDp(8)
    private val buttonSize = getDp(36)
    private val width = getDp(220)
    val playButton = ImageView(context).apply {
        contentDescription = context.getString(StringRes.audio_title)
        setOnClickListener { togglePlay() }
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = getDp(3).toFloat() }
    private val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = getSp(12f)
        color = ContextCompat.getColor(context, ColorRes.conversation_message_date_color)
    }

    /** The row was drawn as the player's voice, which it no longer is: it has to be drawn again. */
    var isFinishing = false
        private set
    private var drawnAsCurrent = false

    init {
        addView(playButton)
    }

    private val isCurrent: Boolean
        get() = message?.msgId != null && MediaAutoPlayNextManager.message?.msgId == message?.msgId &&
            (MediaAutoPlayNextManager.isPlaying() || MediaAutoPlayNextManager.isPause())

    fun updateItem(message: ZangiMessage, position: Int) {
        this.position = position
        this.message = message
        initReactionView()
        showState()
    }

    /** The button shows pause while this voice plays, else play; the row is drawn again. */
    fun showState() {
        val current = isCurrent
        val playing = current && MediaAutoPlayNextManager.isPlaying()
        if (playButton.tag != playing) {
            playButton.tag = playing
            playButton.setImageResource(if (playing) DrawableRes.ic_pause_blue else DrawableRes.ic_play_blue)
        }
        isFinishing = drawnAsCurrent && !current
        drawnAsCurrent = current
        invalidate()
    }

    /** Pauses this voice while it plays; else plays it (from where it was paused) with its chat's voices after it. */
    private fun togglePlay() {
        val message = message ?: return
        val msgId = message.msgId ?: return
        if (VoiceManager.isRecording() || fetchFileAgain()) return
        val player = MediaAutoPlayNextManager
        val current = player.message?.msgId == msgId
        if (current && player.isPlaying()) {
            player.pause()
        } else {
            if (player.currentConversationJid != message.chat) player.isTaken = false
            player.currentConversationJid = message.chat
            player.lastMessageId = message.id
            player.getAllVoiceFromDB(message.chat ?: "")
            if (message.isOneTimeMedia && !current) ConversationManager.conversationScreenRef?.get()?.showOneTimeVoice(message, position)
            player.play(if (current) player.getPausedTime() else null, message, msgId)
        }
        showState()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dateWidthSpec = MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST)
        messageDate.measure(dateWidthSpec, MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        playButton.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY))
        baseItemWidth = width
        baseItemHeight = padding * 2 + buttonSize + messageDate.measuredHeight
        measureReactionView()
        setMeasuredDimension(baseItemWidth + reactionMarginWidth, baseItemHeight + reactionMarginHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        playButton.layout(padding, padding, padding + buttonSize, padding + buttonSize)
        val top = baseItemHeight - messageDate.measuredHeight - timeBottomPadding
        val left = measuredWidth - messageDate.measuredWidth - timeRightPadding
        messageDate.layout(left, top, left + messageDate.measuredWidth, top + messageDate.measuredHeight)
        layoutReactionView()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val current = isCurrent
        val seconds = message?.msg?.toLongOrNull() ?: 0L
        val duration = MediaAutoPlayNextManager.avPlayer?.duration?.takeIf { current && it > 0 } ?: seconds * 1000
        val time = if (current) MediaAutoPlayNextManager.getCurrentTime() else 0L
        val left = (padding * 2 + buttonSize).toFloat()
        val right = (width - padding).toFloat()
        val y = padding + buttonSize / 2f
        linePaint.color = ContextCompat.getColor(context, ColorRes.conversation_message_date_color)
        canvas.drawLine(left, y, right, y, linePaint)
        if (duration > 0 && time > 0) {
            linePaint.color = ContextCompat.getColor(context, ColorRes.app_main_blue_color)
            canvas.drawLine(left, y, left + (right - left) * minOf(1f, time.toFloat() / duration), y, linePaint)
        }
        val label = fileState() ?: if (current) Categories.getMinuteSecond(time) else Categories.getMinuteSecond(seconds * 1000)
        canvas.drawText(label, left, padding + buttonSize - timePaint.descent(), timePaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val message = message ?: return false
        return onBubbleTouch(event, position) {
            delegate?.bubbleClick(position, message)
        }
    }

    companion object {
        /** The button's tag while it shows play (the voice is paused). */
        const val PLAY_TAG = 0
        /** The button's tag while it shows pause (the voice plays). */
        const val PAUSE_TAG = 1
    }
}
