/*
 * Draws a bottom bar of icon buttons for the smile, gif, sticker and emoji-search panels, plus a
 * delete button, and reports taps through a delegate. onLayout computes square frames from the
 * view size and feature flags. onDraw picks selected or unselected drawables for the current state
 * and paints them into those frames, and onTouchEvent hit-tests the same frames. Setting
 * bottomBarState requests a new layout, so frames and gif visibility are recomputed before the
 * next draw. Holding delete starts a coroutine that repeats deleteClick while needDelete stays
 * true; lifting the finger clears the flag and cancels the job.
 */
package com.zalrebex.project.bottomPanel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.managers.DrawableManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.voice.managers.VoiceManager
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import resources.ColorRes

class BottomBar(context: Context) : ViewGroup(context) {

    /**
     * REACTION selects the same smile icon as SMILE but hides the gif button.
     */
    enum class BottomBarState {
        SMILE,
        GIF,
        STICKER,
        SEARCHEMOJI,
        REACTION
    }

    /**
     * Delays run on the IO dispatcher; each repeated delete is switched to the main thread before
     * reaching the delegate.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Written by touch handling and read inside the delete coroutine, so it is atomic.
     */
    internal val needDelete = AtomicBoolean(false)
    private var job: Job? = null
    var bottomBarDelegate: BottomBarDelegate? = null
    /**
     * Set only in onDraw, so touches on delete and search respond only once the bar has drawn in
     * SMILE or REACTION state.
     */
    private var showDeleteAndSearchButton = false
    /**
     * Cached in onLayout for the width of the top divider line.
     */
    private var viewWidth = 0

    private val smilesDrawableFrame = Rect()
    private val searchDrawableFrame = Rect()
    private val gifsDrawableFrame = Rect()
    private val stickerDrawableFrame = Rect()
    private val deleteDrawableFrame = Rect()

    /**
     * Layout is requested because showGifButton and the frame positions depend on the state.
     */
    var bottomBarState = BottomBarState.SMILE
        set(value) {
            field = value
            requestLayout()
        }
    private var showGifButton = true

    /**
     * Drawables are shared by every instance, so their bounds are reassigned right before each
     * draw.
     */
    companion object {
        val unselectedSmilesDrawable: Drawable = DrawableManager.getUnselectedSmilesDrawable()
        val selectedSmilesDrawable: Drawable = DrawableManager.getSelectedSmilesDrawable()

        val unselectedGifsDrawable: Drawable = DrawableManager.getUnselectedGifsDrawable()
        val selectedGifsDrawable: Drawable = DrawableManager.getSelectedGifsDrawable()

        val unselectedStickerDrawable: Drawable = DrawableManager.getUnselectedStickerDrawable()
        val selectedStickerDrawable: Drawable = DrawableManager.getSelectedStickerDrawable()

        val unselectedSearchDrawable: Drawable = DrawableManager.getUnselectedSearchDrawable()
        val selectedSearchDrawable: Drawable = DrawableManager.getSelectedSearchDrawable()

        val deleteDrawable: Drawable = DrawableManager.getDeleteDrawable()

        var smilesDrawable: Drawable? = null
        var gifsDrawable: Drawable? = null
        var stickerDrawable: Drawable? = null
        var searchDrawable: Drawable? = null

        /**
         * Pixel sizes from getDp; each button is a drawablesSize square separated by
         * drawablePadding.
         */
        val drawablesSize = getDp(32)
        val drawablePadding = getDp(12)
        /**
         * Shared paint; each new bar overwrites its color and stroke width in init.
         */
        private var linePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    }

    init {
        setBackgroundColor(ContextCompat.getColor(context, ColorRes.background_color))

        setWillNotDraw(false)
        linePaint.color = ContextCompat.getColor(MainApplication.mainContext, ColorRes.conversationview_unread_message_divider_line_color)
        linePaint.strokeWidth = 0.4f
        if (bottomBarState == BottomBarState.REACTION) showGifButton = false
    }

    interface BottomBarDelegate {
        fun stateClick()

        fun deleteClick()
    }

    private fun cancelJob(job: Job?) {
        try {
            job?.cancel()
        } catch (e: CancellationException) {
        }
    }

    // Deletes once, then keeps deleting every 100 ms after a long press while the button is held.
    private fun startDeletedProcess(): Job {
        // The first delete fires immediately on the touch thread, before the coroutine starts.
        bottomBarDelegate?.deleteClick()
        return coroutineScope.launch {
            // Repeats begin only after the long-press timeout, so a short tap deletes once. A hold
            // lasting the timeout plus 350 ms gives the first delete plus three repeats, at 100,
            // 200 and 300 ms past the timeout.
            delay(ViewConfiguration.getLongPressTimeout().toLong())
            while (needDelete.get()) {
                delay(100)
                // The flag is checked again on the main thread because the finger may lift during
                // the 100 ms delay.
                withContext(Dispatchers.Main) {
                    if (needDelete.get()) bottomBarDelegate?.deleteClick()
                }
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Hairline divider along the top edge.
        canvas.drawLine(0f, 0f, viewWidth.toFloat(), 0.4f, linePaint)

        // Each state marks exactly one icon as selected; REACTION also forces the gif button off
        // for this draw.
        when (bottomBarState) {
            BottomBarState.SMILE -> {
                gifsDrawable = unselectedGifsDrawable
                stickerDrawable = unselectedStickerDrawable
                smilesDrawable = selectedSmilesDrawable
                searchDrawable = unselectedSearchDrawable
                showDeleteAndSearchButton = true
            }
            BottomBarState.GIF -> {
                gifsDrawable = selectedGifsDrawable
                stickerDrawable = unselectedStickerDrawable
                smilesDrawable = unselectedSmilesDrawable
                searchDrawable = unselectedSearchDrawable
                showDeleteAndSearchButton = false
            }
            BottomBarState.STICKER -> {
                gifsDrawable = unselectedGifsDrawable
                stickerDrawable = selectedStickerDrawable
                smilesDrawable = unselectedSmilesDrawable
                searchDrawable = unselectedSearchDrawable
                showDeleteAndSearchButton = false
            }

            BottomBarState.SEARCHEMOJI -> {
                searchDrawable = selectedSearchDrawable
                gifsDrawable = unselectedGifsDrawable
                stickerDrawable = unselectedStickerDrawable
                smilesDrawable = unselectedSmilesDrawable
                showDeleteAndSearchButton = false
            }
            BottomBarState.REACTION -> {
                gifsDrawable = unselectedGifsDrawable
                stickerDrawable = unselectedStickerDrawable
                smilesDrawable = selectedSmilesDrawable
                searchDrawable = unselectedSearchDrawable
                showGifButton = false
                showDeleteAndSearchButton = true
            }
        }

        if (Constants.IS_GIF_ENABLED) {
            if (showGifButton) {
                gifsDrawable?.bounds = gifsDrawableFrame
                gifsDrawable?.draw(canvas)
            }
        }

        smilesDrawable?.bounds = smilesDrawableFrame
        smilesDrawable?.draw(canvas)

        if (Constants.IS_STICKER_MARKET_ENABLED) {
            stickerDrawable?.bounds = stickerDrawableFrame
            stickerDrawable?.draw(canvas)
        }

        // Delete and search appear only in SMILE and REACTION.
        if (showDeleteAndSearchButton) {
            deleteDrawable.bounds = deleteDrawableFrame
            deleteDrawable.draw(canvas)
            searchDrawable?.bounds = searchDrawableFrame
            searchDrawable?.draw(canvas)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Recomputed on every layout, so the gif button returns when the state leaves REACTION.
        showGifButton = bottomBarState != BottomBarState.REACTION && Constants.IS_GIF_ENABLED
        val viewWidth = r - l
        val halfWidth = viewWidth / 2
        val bottombarHeight = b - t
        this.viewWidth = r - l

        // The gif icon is centred; with stickers disabled it shifts right by half a slot so the
        // smile-and-gif pair is centred. Width 400, size 32, padding 12: 200 - 16 + 22 = 206, the
        // smile lands at 206 - 44 = 162, and the pair spans 162 to 238 around 200.
        gifsDrawableFrame.left =
            halfWidth - (drawablesSize / 2) +
                (if (!Constants.IS_STICKER_MARKET_ENABLED) ((drawablePadding + drawablesSize) / 2) else 0)
        // Vertical centring: a height of 56 gives top 12 and bottom 44.
        gifsDrawableFrame.top = (bottombarHeight - drawablesSize) / 2
        gifsDrawableFrame.right = gifsDrawableFrame.left + drawablesSize
        gifsDrawableFrame.bottom = gifsDrawableFrame.top + drawablesSize

        // The smile sits one slot left of the gif icon when that is shown; otherwise it takes the
        // centre.
        smilesDrawableFrame.left =
            if (Constants.IS_GIF_ENABLED && showGifButton) {
                gifsDrawableFrame.left - drawablesSize - drawablePadding
            } else {
                halfWidth - (drawablesSize / 2)
            }
        smilesDrawableFrame.top = gifsDrawableFrame.top
        smilesDrawableFrame.right = smilesDrawableFrame.left + drawablesSize
        smilesDrawableFrame.bottom = gifsDrawableFrame.bottom

        // The sticker is placed from the gif frame, which is computed even when the gif button is
        // hidden.
        stickerDrawableFrame.left = gifsDrawableFrame.right + drawablePadding
        stickerDrawableFrame.top = gifsDrawableFrame.top
        stickerDrawableFrame.right = stickerDrawableFrame.left + drawablesSize
        stickerDrawableFrame.bottom = gifsDrawableFrame.bottom

        // Inset half a button from the right edge: width 400 gives 352 to 384.
        deleteDrawableFrame.left = viewWidth - drawablesSize - drawablesSize / 2
        deleteDrawableFrame.top = gifsDrawableFrame.top
        deleteDrawableFrame.right = deleteDrawableFrame.left + drawablesSize
        deleteDrawableFrame.bottom = gifsDrawableFrame.bottom

        // Mirrors the delete inset on the left edge, spanning 16 to 48.
        searchDrawableFrame.left = drawablesSize / 2
        searchDrawableFrame.top = gifsDrawableFrame.top
        searchDrawableFrame.right = searchDrawableFrame.left + drawablesSize
        searchDrawableFrame.bottom = gifsDrawableFrame.bottom
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        // While voice recording, returns false so no touch is consumed and no button reacts.
        if (VoiceManager.isRecording()) return false

        // The buttons act on finger down only, so one gesture fires stateClick at most once.
        if (Constants.IS_GIF_ENABLED) {
            if (showGifButton) {
                if (event.action == MotionEvent.ACTION_DOWN && gifsDrawableFrame.contains(event?.x?.toInt() ?: 0, event?.y?.toInt() ?: 0)) {
                    bottomBarState = BottomBarState.GIF
                    bottomBarDelegate?.stateClick()
                    invalidate()
                }
            }
        }
        if (event.action == MotionEvent.ACTION_DOWN && smilesDrawableFrame.contains(event?.x?.toInt() ?: 0, event?.y?.toInt() ?: 0)) {
            bottomBarState = BottomBarState.SMILE
            bottomBarDelegate?.stateClick()
            invalidate()
        }
        if (Constants.IS_STICKER_MARKET_ENABLED) {
            if (event.action == MotionEvent.ACTION_DOWN && stickerDrawableFrame.contains(event?.x?.toInt() ?: 0, event?.y?.toInt() ?: 0)) {
                bottomBarState = BottomBarState.STICKER
                bottomBarDelegate?.stateClick()
                invalidate()
            }
        }
        // needDelete is set before the job starts so its loop sees it; any earlier job is
        // cancelled so only one repeater runs.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            if (showDeleteAndSearchButton && deleteDrawableFrame.contains(event.x.toInt(), event?.y?.toInt() ?: 0)) {
                needDelete.set(true)
                cancelJob(job)
                job = startDeletedProcess()
            }
        }
        // Any release or cancel stops repeating, both through the flag and by cancelling the job.
        if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_POINTER_UP || event?.action == MotionEvent.ACTION_CANCEL) {
            needDelete.set(false)
            cancelJob(job)
        }
        // Search only responds while delete and search are shown; here the redraw is requested
        // before the delegate is told.
        if (showDeleteAndSearchButton && event.action == MotionEvent.ACTION_DOWN && searchDrawableFrame.contains(event?.x?.toInt() ?: 0, event?.y?.toInt() ?: 0)) {
            bottomBarState = BottomBarState.SEARCHEMOJI
            invalidate()
            bottomBarDelegate?.stateClick()
        }
        // Every event is consumed so the view keeps receiving the gesture's up and cancel events,
        // which stop the delete repeat.
        return true
    }
}
