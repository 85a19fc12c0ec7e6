/*
 * Draws a conversation's background bitmap across the screen, scaled to cover the display and
 * centered on the axis that overflows. setBitmapByConversation picks the bitmap from the
 * conversation's background path: the shared default, a plain color fill, or a custom image taken
 * from the cache or loaded asynchronously. The chosen bitmap is kept in a field, and setBitmap
 * also requests a redraw on the main thread. onDraw recomputes the source and destination
 * rectangles from the display size on every draw, so a change in display size is picked up without
 * extra calls.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View

import androidx.core.content.ContextCompat

import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.interfaces.BackgroundLoadCallBack
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen.BgType

import res.ColorRes

class ConversationBackgroundImageView(context: Context) : View(context) {

    /**
     * Null means nothing to draw; onDraw then falls back to the plain View drawing.
     */
    private var bitmap: Bitmap? = null
    /**
     * srcRect always spans the whole bitmap; dstRect may reach past the screen edges on one axis,
     * which is how the overflow is cropped.
     */
    private var srcRect: Rect? = null
    private var dstRect: Rect? = null

    private fun setBitmap(bitmap: Bitmap?) {
        // A null bitmap is replaced by the default background, loaded first so defaultBackground
        // is filled in before it is read.
        this.bitmap = if (bitmap == null) {
            ConversationManager.loadDefaultBackground()
            ConversationManager.defaultBackground
        } else {
            bitmap
        }

        // invalidate is posted through mainThread because setBitmap is also reached from the load
        // callbacks below.
        mainThread {
            invalidate()
        }
    }

    // Scales the bitmap to cover the given area, centering the overflowing side
    private fun viewAndBitmapRelation(bitmap: Bitmap?, width: Int, height: Int) {
        if (bitmap != null) {
            val ratioWidth = width.toDouble() / bitmap.width
            val ratioHeight = height.toDouble() / bitmap.height
            srcRect = Rect(0, 0, bitmap.width, bitmap.height)
            var right = width
            var bottom = height
            // Example: a 1000x1000 bitmap on a 1080x1920 display gives ratioWidth 1.08 and
            // ratioHeight 1.92, so the else branch scales it to 1920 wide, trims 420 from each
            // side and yields Rect(-420, 0, 1500, 1920).
            dstRect = if (ratioWidth > ratioHeight) {
                val bitmapHeight = (bitmap.height * ratioWidth).toInt()
                var top = 0
                // Example: a 1000x4000 bitmap on the same display scales to 1080x4320; 1200 pixels
                // fall off the top and the bottom, giving Rect(0, -1200, 1080, 3120).
                if (bitmapHeight > height) {
                    val i = (bitmapHeight - height) / 2
                    top -= i
                    bottom = bitmapHeight - i
                }

                Rect(0, top, (bitmap.width * ratioWidth).toInt(), bottom)

            } else {
                // Equal ratios also land here; then bitmapWidth equals width and no offset is
                // applied.
                val bitmapWidth = (bitmap.width * ratioHeight).toInt()
                var left = 0
                if (bitmapWidth > width) {
                    val i = (bitmapWidth - width) / 2
                    left -= i
                    right = bitmapWidth - i
                }

                Rect(left, 0, right, (bitmap.height * ratioHeight).toInt())
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (bitmap != null) {
            canvas.save()
            val b = bitmap
            // Sizing uses the activity's display, not this view's own size; without an activity it
            // falls back to ProjectUtils.getDisplaySize.
            val width = ConversationManager.activity?.get()?.windowManager?.defaultDisplay?.width
                    ?: ProjectUtils.getDisplaySize().x
            val height = ConversationManager.activity?.get()?.windowManager?.defaultDisplay?.height
                    ?: ProjectUtils.getDisplaySize().y
            viewAndBitmapRelation(b, width, height)

            // Any exception while drawing is logged and swallowed, so a bitmap that cannot be
            // drawn leaves the view blank instead of ending the draw pass.
            try {
                bitmap?.let {
                    dstRect?.let { it1 ->
                        canvas.drawBitmap(it, srcRect, it1, null)
                    }
                }
            } catch (e: Exception) {
                Log.e(ConversationBackgroundImageView::class.java.simpleName, e.message.toString())
            }

            // restore pairs with the save above, so canvas state changes made here do not carry
            // over to later drawing.
            canvas.restore()
        } else super.onDraw(canvas)
    }

    /**
     * With screenUpdate false the bitmap is only stored and no redraw is requested, so the new
     * image appears on the next draw triggered elsewhere.
     */
    fun setBitmapByConversation(conversation: Conversation?, screenUpdate: Boolean) {
        if (conversation == null) {
            // A null conversation uses defaultBackground as it is; when it is null and setBitmap
            // is used, setBitmap loads it first.
            val defaultBackground = ConversationManager.defaultBackground
            if (screenUpdate) {
                setBitmap(defaultBackground)
            } else {
                this.bitmap = defaultBackground
            }
            return
        }

        var type: BgType = BgType.DEF_BG
        var bitmap: Bitmap? = null

        // Type rules: a null, empty or default path keeps DEF_BG; any other path starting with
        // "def" means NO_BG; everything else is CUSTOM_BG.
        if (conversation.backgroundPath != null && conversation.backgroundPath?.length!! > 0 &&
            conversation.backgroundPath != ConversationManager.defaultBackgroundPath
        ) {
            type = BgType.CUSTOM_BG
            if (conversation.backgroundPath!!.startsWith("def")) {
                type = BgType.NO_BG
            }
        }

        when (type) {
            BgType.DEF_BG -> {
                if (ConversationManager.defaultBackground != null) {
                    bitmap = ConversationManager.defaultBackground!!
                }
            }
            BgType.NO_BG -> {
                // NO_BG builds a display-sized ARGB bitmap filled with a single theme color.
                bitmap = Bitmap.createBitmap(
                    ConversationManager.activity?.get()?.windowManager?.defaultDisplay?.width
                            ?: ProjectUtils.getDisplaySize().x,
                    ConversationManager.activity?.get()?.windowManager?.defaultDisplay?.height
                            ?: ProjectUtils.getDisplaySize().y,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                canvas.drawColor(ContextCompat.getColor(context, ColorRes.extra_tab_bg_color))
            }
            BgType.CUSTOM_BG -> {
                val chatBackground =
                    ConversationManager.getChatBackgroundByBackgroundPath(conversation.backgroundPath ?: "")
                // On a cache miss bitmap stays null for now, so the view shows the default
                // (screenUpdate true) or nothing of its own until the load callback calls
                // setBitmap.
                if (chatBackground == null) {
                    ConversationManager.loadChatBackground(
                        conversation,
                        object : BackgroundLoadCallBack {
                            override fun onError() {
                                // A failed load falls back to the default background.
                                setBitmap(ConversationManager.defaultBackground)
                            }

                            override fun onLoadComplite(bitmap: Bitmap?) {
                                setBitmap(bitmap)
                            }
                        });
                } else {
                    bitmap = chatBackground
                }
            }
            else -> {}
        }

        if (screenUpdate) {
            setBitmap(bitmap)
        } else {
            this.bitmap = bitmap
        }
    }
}
