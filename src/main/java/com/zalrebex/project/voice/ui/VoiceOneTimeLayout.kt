/*
 * Builds a full-screen overlay for a one-time voice message: it blurs the activity window on
 * Android 12+ or fills itself with a background color on older versions, then stacks one message
 * item, a hint bubble and a close button. The three builders run in a fixed order in init, because
 * the hint reads the width of the item view created before it. The blur is set on the window's
 * root view rather than on this layout, so the owner must call removeBlurEffect to clear it. The
 * item receives this layout as its delegate, and every callback it can invoke does nothing here.
 */
package com.zalrebex.project.voice.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.zalrebex.project.bottomPanel.GroupMemberTagModel
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.setHorizontalPaddings
import com.zalrebex.project.core.setVerticalPaddings
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.MessageCalculation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.EventUserHelper
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemViewDelegate
import com.zalrebex.project.screens.ReplyedView
import com.zalrebex.project.screens.sms.ZHintInfoView
import com.zalrebex.project.screens.sms.ZHintPointerType
import com.zalrebex.project.utils.ConversationAdapterHelper

import java.lang.ref.WeakReference

import res.ColorRes
import res.DrawableRes
import res.StringRes

/**
 * Passed as the ConversationItemViewDelegate of the item it hosts, so taps and long presses on
 * that item reach the empty overrides below.
 */
class VoiceOneTimeLayout(
    context: Context,
    var message: ZangiMessage? = null,
    val position: Int,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), ConversationItemViewDelegate {

    var closeButton: TextView? = null
    private var item: ConversationItemView? = null
    var infoView: ZHintInfoView? = null
    /**
     * Radius in pixels, used for both the x and y blur of RenderEffect.
     */
    val blurRadius = 100f

    constructor(context: Context, message: ZangiMessage?, position: Int) : this(context, message, position, null)

    /**
     * With no message, createVoiceItem adds nothing, createInfoView returns before adding the
     * hint, and the close button shows the plain close label.
     */
    constructor(context: Context, position: Int) : this(context, null, position, null)

    init {
        this.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )

        // A context that is not an AppCompatActivity yields null here, so on Android 12+ no blur
        // is applied at all.
        val rootView = (context as? AppCompatActivity)?.window?.decorView?.rootView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            rootView?.setRenderEffect(
                RenderEffect.createBlurEffect(
                    blurRadius,
                    blurRadius,
                    Shader.TileMode.CLAMP
                )
            )
        } else {
            // RenderEffect needs API 31, so older versions only get this layout's own background
            // color.
            val fallbackColor = ContextCompat.getColor(context, ColorRes.background_color)
            this.setBackgroundColor(fallbackColor)
        }
        // The item must exist before createInfoView, which sizes the hint from the item's base
        // width.
        createVoiceItem(position)
        createInfoView()
        createCloseButton()
    }

    fun removeBlurEffect() {
        // Returns early for a non-activity context, which on older versions also leaves the
        // fallback background in place.
        val rootView = (context as? AppCompatActivity)?.window?.decorView?.rootView ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            rootView.setRenderEffect(null)
        } else {
            // Clears the color set in init on pre-Android 12 devices.
            this.background = null
        }
    }

    private fun createVoiceItem(position: Int) {
        val context = context as? AppCompatActivity ?: return
        val message = message ?: return

        // The helper is given a list holding only this message.
        val helper = ConversationAdapterHelper(context)
        helper.items = arrayListOf(message)

        val sourceReference = WeakReference<android.app.Activity>(context)
        val item = ConversationItemView(
            context,
            sourceReference,
            OrientationManager.isRtl(),
            helper,
            this
        )
        // Lets the item's onDraw run even though it may have no background.
        item.setWillNotDraw(false)
        this.item = item

        val msgId = message.msgId
        val calcObj = MessageCalculation.getCalculationObject(msgId!!, message, true)

        // The calculation object, message and position are set on the item and then passed again
        // to updateItem.
        this.item?.calculationObj = calcObj
        this.item?.message = message
        this.item?.position = position
        this.item?.updateItem(message, false, 100, position, msgId, calcObj)

        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        // The item is always start-aligned, whatever the message direction.
        params.gravity = Gravity.START or Gravity.CENTER_VERTICAL

        this.item?.layoutParams = params

        addView(item)
    }

    private fun createInfoView() {
        val infoView = ZHintInfoView(context)
        this.infoView = infoView

        // Makes the hint as wide as the item's base bubble, or 200dp when there is no item.
        val width = item?.baseItem?.baseItemWidth ?: 200.getDp()

        val params = LayoutParams(
            width,
            LayoutParams.WRAP_CONTENT
        )
        infoView.layoutParams = params

        infoView.pointerGravity = Gravity.START or Gravity.BOTTOM

        infoView.hideTitle()

        // Kept invisible until the posted block has measured it and starts the pop-in.
        infoView.visibility = View.INVISIBLE

        infoView.isSingleLine = false

        // Without a message the hint is never added, and its posted animation never runs.
        val message = message ?: return

        val userHelper = EventUserHelper(message)

        infoView.info =
            if (message.isIncoming) {
                context.getString(StringRes.this_voice_message_can_only_be_played_once)
            } else {
                context.getString(StringRes.this_message_will_disappear_after_plays_it_once, userHelper.userDisplayName)
            }

        infoView.bgRadius = 6f.getDp()

        infoView.pointerType = ZHintPointerType.MIDDLE

        // Incoming hints sit on the start side and outgoing hints on the end side, while the item
        // stays at the start.
        if (message.isIncoming) {
            params.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        } else {
            params.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }

        params.marginEnd = 12.getDp()
        params.marginStart = 12.getDp()

        // Runs after layout so the measured height of the hint is known
        infoView.post {
            val height = this.infoView?.measuredHeight!!

            // With center-vertical gravity, a bottom margin equal to the hint's height lifts it by
            // that height; a hint 80px tall ends with its bottom edge 40px above the layout's
            // center line.
            params.bottomMargin = height
            this.infoView?.requestLayout()

            // Starts at half scale and fully transparent, then grows to full size and opacity over
            // 180 ms.
            this.infoView?.scaleX = 0.5f
            this.infoView?.scaleY = 0.5f
            this.infoView?.alpha = 0f

            this.infoView?.visibility = View.VISIBLE

            this.infoView?.animate()
                ?.setDuration(180L)
                ?.scaleX(1f)
                ?.scaleY(1f)
                ?.alpha(1f)
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)

                        // Pins the scale to exactly 1 once the animation ends.
                        this@VoiceOneTimeLayout.infoView?.scaleX = 1f
                        this@VoiceOneTimeLayout.infoView?.scaleY = 1f
                    }

                    override fun onAnimationStart(animation: Animator) {
                        super.onAnimationStart(animation)
                    }
                })
        }

        // The block posted above runs only after this add and the layout pass that follows it.
        addView(infoView)
    }

    private fun createCloseButton() {
        closeButton = TextView(context)
        closeButton?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)

        // A null message counts as outgoing, so the label is the plain close text.
        if (message?.isIncoming == true) {
            closeButton?.text = context.getString(StringRes.delete_and_close)
        } else {
            closeButton?.text = context.getString(StringRes.btn_close)
        }

        closeButton?.typeface = Typeface.DEFAULT_BOLD

        closeButton?.setTextColor(
            ContextCompat.getColor(
                context,
                ColorRes.color_black_text_color
            )
        )

        closeButton?.background = ContextCompat.getDrawable(
            context,
            DrawableRes.voice_one_time_close_button_background
        )

        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )

        // Centered horizontally, 64dp above the bottom edge.
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        params.bottomMargin = 64.getDp()
        closeButton?.layoutParams = params

        closeButton?.setVerticalPaddings(8.getDp())
        closeButton?.setHorizontalPaddings(16.getDp())

        addView(closeButton)
    }

    /**
     * Each pass writes back into the same bitmap, so the result is the input object itself, and
     * zero passes returns it untouched.
     */
    private fun blurBitmapMultiplePasses(context: Context, bitmap: Bitmap, passes: Int = 2): Bitmap {
        var inputBitmap = bitmap
        for (i in 0 until passes) {
            inputBitmap = blurBitmap(context, inputBitmap)
        }
        return inputBitmap
    }

    @Suppress("DEPRECATION")
    private fun blurBitmap(context: Context, bitmap: Bitmap): Bitmap {
        // A new RenderScript context is created for each pass and destroyed before returning.
        val rs = RenderScript.create(context)
        val input = Allocation.createFromBitmap(rs, bitmap)
        val output = Allocation.createTyped(rs, input.type)
        // U8_4 is four 8-bit channels, matching an ARGB_8888 bitmap.
        val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        script.setRadius(25f)
        script.setInput(input)
        script.forEach(output)
        // Copies the blurred pixels over the source bitmap instead of allocating a new one.
        output.copyTo(bitmap)
        rs.destroy()
        return bitmap
    }

    private fun applyBlurToUnderlyingUI(targetView: View) {
        targetView.isDrawingCacheEnabled = true
        // Copies the drawing cache so the image is still valid after the cache is turned off.
        val bitmap = Bitmap.createBitmap(targetView.drawingCache)
        targetView.isDrawingCacheEnabled = false

        // Four passes at radius 25 make the blur stronger, and the result becomes this layout's
        // background.
        val blurredBitmap: Bitmap = blurBitmapMultiplePasses(context, bitmap, passes = 4)
        background = BitmapDrawable(resources, blurredBitmap)
    }

    override fun loadMap(message: ZangiMessage?) {
    }

    override fun playYoutubeVideo(message: ZangiMessage?) {
    }

    override fun updateLinkItem(message: ZangiMessage, position: Int) {
    }

    override fun mediaImageClick(position: Int, message: ZangiMessage, view: View, currentMsgId: String) {
    }

    override fun bubbleClick(position: Int, message: ZangiMessage) {
    }

    override fun itemsOnLongClickFunctionality(position: Int) {
    }

    override fun itemsOnClickFunctionality(position: Int) {
    }

    override fun forwardMessage(message: ZangiMessage?) {
    }

    override fun onReplyViewClick(replyedView: ReplyedView?) {
    }

    /**
     * Always reports that no item is in selection mode.
     */
    override fun isItemInSelectionMode(): Boolean {
        return false
    }

    override fun onAvatarTaped(message: ZangiMessage?) {
    }

    override fun onGroupTagMemberClick(tag: GroupMemberTagModel) {
    }

}
