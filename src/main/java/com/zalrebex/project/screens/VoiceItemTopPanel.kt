/*
 * A FrameLayout strip that controls playback of the voice message held in msg. Its controls are a
 * play/pause button, a sender name, a duration label, a speed toggle, a cancel button and a thin
 * progress bar along the bottom. Taps are forwarded to MediaAutoPlayNextManager, which holds the
 * player state. Position updates arrive through changeProgress, which also stores the offset that
 * playback restarts from. Children are placed by hand in onLayout from rect helpers that read the
 * current width and height. The chosen speed is persisted under "VOICE_SPEED_SIZE" and restored
 * when the panel is built.
 */
package com.zalrebex.project.screens

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.ZFramework.Font
import com.zalrebex.project.core.ZFramework.FontManager
import com.zalrebex.project.core.ZFramework.TextAlignment
import com.zalrebex.project.core.ZFramework.UIColor
import com.zalrebex.project.core.ZFramework.ZButton
import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.ZFramework.ZImageView
import com.zalrebex.project.core.ZFramework.ZLabel
import com.zalrebex.project.core.color.managers.Color
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.ColorsManger
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.items.conversationAdapterItems.VoiceItem
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.ZProgressBar
import com.zalrebex.project.voice.VoiceButtonConstant
import com.zalrebex.project.voice.delegates.VoicePanelDelegate
import com.zalrebex.project.voice.managers.MediaAutoPlayNextManager
import com.zalrebex.project.voice.managers.TopPanelManager
import com.zalrebex.project.voice.managers.VoiceManager
import com.zalrebex.project.voice.managers.VoicePanelManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import resources.ColorRes
import resources.DrawableRes
import resources.IdRes
import resources.StringRes
import java.lang.ref.WeakReference

class VoiceItemTopPanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    var nameText: ZLabel? = null
    var durationLabelUI: ZLabel? = null
    var mPlayMediaButton: ZButton? = null
    var cancelImage: ZImageView? = null

    /**
     * Source of filePath, msgId and the duration text (msg.msg) read by playback and progress;
     * playback dereferences it with !!, so it must be set before play is triggered.
     */
    var msg: ZangiMessage? = null

    var delegate: WeakReference<VoicePanelDelegate>? = null
    var voiceId: String? = ""

    var voiceProgress: ZProgressBar? = null
    /**
     * Side of the square slots for the play, speed and cancel controls, and the height of both
     * labels.
     */
    private val IMAGE_HEIGHT = 40.getDp()
    /**
     * Default length in milliseconds for the show and hide animations.
     */
    private var duration: Long = 340
    /**
     * Last position passed to changeProgress; used as the start offset whenever playback is
     * started again, so a restart after a pause resumes from here.
     */
    private var currentTime: Long = 0

    var speedImage: ZImageView? = null

    /**
     * Children are only created and added here; their frames are assigned in onLayout. Add order
     * sets drawing order, so the progress bar, added last, draws above the rest.
     */
    init {
        setBackgroundResource(ColorsManger.background_color)
        createPlayMediaButton()
        createTextLabel()
        createDurationLabelUI()
        speedButton()
        cancelButton()
        createVoiceProgress()
    }

    private fun cancelButton() {
        cancelImage = ZImageView(context)
        cancelImage!!.setImage(DrawableRes.ic_cancel)
        cancelImage?.setContentDescription(context?.getString(StringRes.audio_title))
        cancelImage?.setOnClickListener {
            cancel()
        }
        addView(cancelImage)
    }

    private fun createDurationLabelUI() {
        durationLabelUI = ZLabel(context)
        durationLabelUI?.setTextColor(UIColor(ContextCompat.getColor(context ?: MainApplication.mainContext, ColorRes.voice_panel_duration_color)))
        durationLabelUI?.setTextAlignment(com.zalrebex.project.core.ZFramework.TextAlignment.left)
        durationLabelUI?.setClipsToBounds(true)
        durationLabelUI?.setBackgroundColor(UIColor.clear)
        durationLabelUI?.setFont(Font(FontManager.fontDisplayRegular(), 14F))
        addView(durationLabelUI)
    }

    private fun createPlayMediaButton() {
        mPlayMediaButton = ZButton(context)
        mPlayMediaButton?.setId(IdRes.play_music_button)
        mPlayMediaButton?.setImage(DrawableRes.ic_pause_blue)
        mPlayMediaButton?.setTag(VoiceItem.PAUSE_TAG)
        // Taps are ignored while recording. The tag is flipped first and then read, so PLAY_TAG
        // afterwards means the button was showing pause. For example, the initial PAUSE_TAG
        // becomes PLAY_TAG, and onPause runs.
        mPlayMediaButton?.addTarget {
            if (VoiceManager.isRecording()) {
                return@addTarget
            }
            val initPlayButtonTag = mPlayMediaButton?.getTagInt()
            changePlayButton(initPlayButtonTag)
            if (mPlayMediaButton?.getTagInt() == VoiceItem.PLAY_TAG) {
                onPause()
            } else {
                configureAudioPlayerIfNeddedAndPlay()
            }
        }
        mPlayMediaButton?.setContentDescription(context?.getString(StringRes.audio_title))
        addView(mPlayMediaButton)
    }

    private fun createTextLabel() {
        nameText = ZLabel(context)
        nameText?.setTextColor(Color.instance.getBlackTextColor(context ?: MainApplication.mainContext))
        nameText?.setTextAlignment(com.zalrebex.project.core.ZFramework.TextAlignment.left)
        nameText?.setClipsToBounds(true)
        nameText?.setBackgroundColor(UIColor.clear)
        nameText?.setFont(Font(FontManager.fontDisplayRegular(), 14F))
        addView(nameText)
    }

    private fun createVoiceProgress() {
        voiceProgress = ZProgressBar(context, true)
        voiceProgress!!.setProgressBarColor(UIColor.black)
        voiceProgress?.startAnimating()
        addView(voiceProgress)
    }

    /**
     * Name lookup order: own number gives the "you" string; then the contact name; then a cached
     * profile, then a fetched one; then the email if allowed; otherwise "+" plus the jid. A null
     * jid leaves the label unchanged.
     */
    fun setUserName(jid: String?, email: String?) {
        if (jid == null) {
            return
        }
        if (jid == AppUserManager.userNumber) {
            nameText?.setText(context.getString(StringRes.you))

        } else {

            val contact = ContactList.getContactByFullNumberOrEmail(jid, email)
            var displayName = ""
            if (contact != null) {
                displayName = contact.name ?: displayName
            }
            if (TextUtils.isEmpty(displayName)) {
                // The in-memory map is checked before getUserProfile is asked for the profile.
                var profile = ZangiProfileServiceImpl.getInstance().getProfileFromMap(ProjectUtils.getPlusNumberFromJid(jid))
                if (profile == null) {
                    profile = ZangiProfileServiceImpl.getInstance().getUserProfile(ProjectUtils.getPlusNumberFromJid(jid))
                }

                if (profile != null && !TextUtils.isEmpty(profile.displayName)) {
                    displayName = profile.displayName
                }
            }
            if (TextUtils.isEmpty(displayName)) {
                // An email is shown only when the display-email flag is on; otherwise a jid of
                // "123" shows as "+123".
                if (!TextUtils.isEmpty(email) && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                    displayName = email!!
                } else {
                    displayName = "+" + jid
                }
            }
            nameText?.setText(displayName)
        }
    }

    /**
     * Square anchored 16dp from the right edge and centred vertically. With density 1, width 400
     * and height 60, it spans left 344 to right 384 and top 10 to bottom 50.
     */
    private fun getCancelViewRect() : CGRect {
        val cancelRect = CGRect()
        cancelRect.left = width - IMAGE_HEIGHT - 16.getDp()
        cancelRect.top = (height - IMAGE_HEIGHT) / 2
        cancelRect.right = cancelRect.left + IMAGE_HEIGHT
        cancelRect.bottom = cancelRect.top + IMAGE_HEIGHT
        return cancelRect
    }

    /**
     * The play button slot sits 12dp from the left edge and is centred vertically.
     */
    private fun getImageViewRect() : CGRect {
        val rect = CGRect()
        rect.left = (12).getDp()
        rect.top = (height - IMAGE_HEIGHT) / 2
        rect.right = rect.left + IMAGE_HEIGHT
        rect.bottom = rect.top + IMAGE_HEIGHT
        return rect
    }

    /**
     * Placed directly left of the cancel slot with no gap; in the 400-wide example it spans 304 to
     * 344.
     */
    private fun getSpeedViewRect() : CGRect {
        val rect = CGRect()
        rect.left = (getCancelViewRect().getMinX() - IMAGE_HEIGHT).toInt()
        rect.top = (height - IMAGE_HEIGHT) / 2
        rect.right = rect.left + IMAGE_HEIGHT
        rect.bottom = rect.top + IMAGE_HEIGHT
        return rect
    }

    /**
     * A 2dp strip across the full width at the very bottom.
     */
    fun getProgressFrame() : CGRect {
        val rect = CGRect()
        rect.left = 0
        rect.top = height - (2).getDp()
        rect.right = width
        rect.bottom = height
        return rect
    }

    /**
     * Width is half the panel minus the button width plus 10dp, so with width 400 and density 1 it
     * is 200 - 40 + 10 = 170. It starts just after the play button plus the label margin.
     */
    fun getNameLabelFrame() : CGRect {
        val rect = CGRect()
        rect.getSize().setHeight(IMAGE_HEIGHT)
        rect.getSize().setWidth((width / 2) - getImageViewRect().getWidth() + 10.getDp())
        rect.getOrigin().setX(getImageViewRect().getMaxX() + VoiceButtonConstant.DURATION_LABLE_LEFT_MARGINE)
        rect.getOrigin().setY((height - IMAGE_HEIGHT) / 2)
        return rect
    }

    /**
     * Anchored left of the speed slot when that is visible, otherwise left of the cancel slot,
     * with the label margin plus 2dp between them. Visibility is read at layout time, so a hidden
     * speed button shifts this label right.
     */
    fun getDurationLabelFrame() : CGRect {
        val rect = CGRect()
        rect.getSize().setHeight(IMAGE_HEIGHT)
        rect.getSize().setWidth(IMAGE_HEIGHT)
        val cancelRect = if(speedImage?.visibility == View.VISIBLE) getSpeedViewRect() else getCancelViewRect()
        rect.getOrigin().setX(cancelRect.getMinX() - VoiceButtonConstant.DURATION_LABLE_LEFT_MARGINE - rect.getSize().getWidth() - 2.getDp())
        rect.getOrigin().setY(((height - IMAGE_HEIGHT) / 2 + 1f.getDp()))
        return rect
    }


    /**
     * Pauses the player and also clears its playback notifications.
     */
    private fun onPause() {
        MediaAutoPlayNextManager.pause()
        MediaAutoPlayNextManager.removeMediaPlayBackNotifications()

    }

    /**
     * Adjusts the rate of audio already playing. When nothing is playing, it starts playback from
     * currentTime instead, so changing speed while paused resumes play.
     */
    fun changeSpeed(rate: Float) {
        if (MediaAutoPlayNextManager.isPlaying()) {
            MediaAutoPlayNextManager.changeSpeed(rate)
        } else {
            configureAudioPlayerIfNeddedAndPlay()
        }
    }

    /**
     * Maps the stored rate to icon and tag by exact float comparison. The values written by
     * changeSpeed(Int) are exactly 1, 1.5 and 2. Any other stored value keeps the SPEED_1 state
     * set before this call.
     */
    private fun setSpeedImageDrawableAndTag(image : ZImageView?) {
        val vs = ZangiConfigurationService.getFloat("VOICE_SPEED_SIZE", 1F)
        if(vs == 1F) {
            image?.setImage(DrawableRes.ic_speed_1)
            image?.setTag(SpeedValue.SPEED_1.ordinal)
        } else if(vs == 1.5F) {
            image?.setImage(DrawableRes.ic_speed_1_5)
            image?.setTag(SpeedValue.SPEED_1_5.ordinal)
        } else if(vs == 2F) {
            image?.setImage(DrawableRes.ic_speed_2)
            image?.setTag(SpeedValue.SPEED_2.ordinal)
        }
    }

    private fun speedButton() {
        speedImage = ZImageView(context)
        speedImage?.setImage(DrawableRes.ic_speed_1)
        speedImage?.setTag(SpeedValue.SPEED_1.ordinal)
        speedImage?.setContentDescription(context?.getString(StringRes.audio_title))
        setSpeedImageDrawableAndTag(speedImage)
        // Below API 23 the button is hidden and gets no listener; getDurationLabelFrame then
        // anchors on the cancel slot.
        if (Build.VERSION.SDK_INT < 23) {
            speedImage?.visibility = View.GONE
        } else {
            speedImage?.setOnClickListener {
                // The fallback 0 equals SPEED_1.ordinal, so a missing tag advances to 1.5x.
                changeSpeed(speedImage?.getTagInt() ?: 0)
            }
        }
        addView(speedImage)
    }

    /**
     * Cycles 1x to 1.5x to 2x and back to 1x. Each step updates the tag and icon, persists the new
     * rate, then applies it through changeSpeed(Float). Any tag other than the first two ordinals
     * resets to 1x.
     */
    fun changeSpeed(tag: Int) {
        if (tag == SpeedValue.SPEED_1.ordinal) {
            speedImage?.setTag(SpeedValue.SPEED_1_5.ordinal)
            speedImage?.setImage(DrawableRes.ic_speed_1_5)
            ZangiConfigurationService.putFloat("VOICE_SPEED_SIZE", 1.5F)
            changeSpeed(1.5F)
        } else if (tag == SpeedValue.SPEED_1_5.ordinal) {
            speedImage?.setTag(SpeedValue.SPEED_2.ordinal)
            speedImage?.setImage(DrawableRes.ic_speed_2)
            ZangiConfigurationService.putFloat("VOICE_SPEED_SIZE", 2F)
            changeSpeed(2.0F)
        } else {
            speedImage?.setTag(SpeedValue.SPEED_1.ordinal)
            speedImage?.setImage(DrawableRes.ic_speed_1)
            ZangiConfigurationService.putFloat("VOICE_SPEED_SIZE", 1F)
            changeSpeed(1.0F)
        }
    }

    /**
     * Resets the player, marks it as no longer taken, and hides both the voice panel and the top
     * panel with animation.
     */
    fun cancel() {
        MediaAutoPlayNextManager.resset()
        MediaAutoPlayNextManager.isTaken = false
        VoicePanelManager.hideVoicePanel(msg, true)
        TopPanelManager.hide(true)
    }

    /**
     * When the file is missing, only the player held in avPlayer is reset. Otherwise the manager
     * is reset and playback starts at currentTime, which requires msg and its msgId to be
     * non-null.
     */
    fun configureAudioPlayerIfNeddedAndPlay() {
        if (!ZFileManager.fileExists(msg?.filePath)) {
            MediaAutoPlayNextManager.avPlayer?.resset()
        } else {
            MediaAutoPlayNextManager.resset()
            MediaAutoPlayNextManager.play(currentTime.toInt(), msg!!, msg!!.msgId!!)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * Does nothing if already visible. When animated, the view becomes VISIBLE as the animation
     * starts and moves toward alpha 1 and translationY 0. Without animation only visibility
     * changes, and alpha and translation keep whatever values they hold.
     */
    fun showWithAnimation(
        animated: Boolean = true,
        duration: Long = this.duration,
        startCallback: () -> Unit = {},
        endCallback: () -> Unit = {}
    ) {
        if (this.visibility == View.VISIBLE) {
            return
        }
        if (animated) {
            this.animate().apply {
                this.duration = duration
                alpha(1f)
                translationY(0F)
                // The listener is attached to the view's shared animator; show and hide each
                // install their own, replacing the previous one.
                setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        endCallback()
                    }

                    override fun onAnimationStart(animation: Animator) {
                        super.onAnimationStart(animation)
                        startCallback()
                        setVisibility(View.VISIBLE)
                    }
                })
            }.start()
        } else {
            setVisibility(View.VISIBLE)
        }
    }

    /**
     * Does nothing if already GONE. Fades out while sliding up by the panel's own height, and sets
     * GONE only after endCallback has run.
     */
    fun hideWithAnimation(
        animated: Boolean = true,
        duration: Long = this.duration,
        startCallback: () -> Unit = {},
        endCallback: () -> Unit = {}
    ) {
        if (this.visibility == View.GONE) {
            return
        }
        if (animated) {
            this.animate().apply {
                this.duration = duration
                alpha(0.0f)
                translationY(-height.toFloat())
                setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        endCallback()
                        visibility = GONE
                    }

                    override fun onAnimationStart(animation: Animator) {
                        super.onAnimationStart(animation)
                        startCallback()
                    }
                })
            }.start()
        } else {
            visibility = GONE
        }
    }

    /**
     * A PAUSE_TAG switches the button to the play icon. Any other value, including null, switches
     * it to pause.
     */
    fun changePlayButton(buttonTag: Int?) {
        when (buttonTag) {
            VoiceItem.PAUSE_TAG -> {
                mPlayMediaButton?.setImage(DrawableRes.ic_play_blue)
                mPlayMediaButton?.setTag(VoiceItem.PLAY_TAG)
            }
            else -> {
                mPlayMediaButton?.setImage(DrawableRes.ic_pause_blue)
                mPlayMediaButton?.setTag(VoiceItem.PAUSE_TAG)
            }
        }
    }

    /**
     * Stores the position, then computes a percentage off the main thread and posts it back on the
     * main dispatcher. With msg "30" the duration becomes 30000; a timer of 15000 gives 15000 ×
     * 100 / 30000 = 50.
     */
    fun changeProgress(timer: Long) {
        currentTime = timer
        try {
            GlobalScope.launch {
                // The message text holds the voice duration in seconds
                val durationText = if (!msg?.msg.isNullOrEmpty()) msg?.msg!! else "0"
                var duration = 0f
                try {
                    duration = durationText.toFloat()
                } catch (e: NumberFormatException) {
                }
                duration *= 1000
                val current = timer.toFloat() * 100
                val pi = current / duration

                withContext(Dispatchers.Main) {
                    voiceProgress?.changeProgress(pi.toInt())
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Every frame is recomputed from the current size on each pass. The duration label reads the
     * speed button's visibility at this moment.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        mPlayMediaButton?.setFrame(getImageViewRect())
        nameText?.setFrame(getNameLabelFrame())
        durationLabelUI?.setFrame(getDurationLabelFrame())
        cancelImage?.setFrame(getCancelViewRect())
        speedImage?.setFrame(getSpeedViewRect())
        voiceProgress?.setFrame(getProgressFrame())
    }

    /**
     * Spec sizes are taken as given regardless of mode, so under wrap_content the panel takes the
     * parent's maximum size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }
    /**
     * Ordinals are stored in the speed button's tag and compared in changeSpeed(Int), so the order
     * of these constants matters.
     */
    enum class SpeedValue { SPEED_1, SPEED_1_5, SPEED_2 }
}
