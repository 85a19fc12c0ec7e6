/*
 * Connects the chat's record bar to VoiceManager, which holds the recording's state (none,
 * recording or locked), its id, duration and one-time flag. The mic's touch events call into
 * VoiceManager. After each change, showBar reads VoiceManager.state back to swap the input row for
 * the bar and to show either the slide hint or the locked controls. A ticker posted on the time
 * label refreshes the elapsed time while recording. Both cancel and sendRecord end with the input
 * row back in view.
 */
package com.zalrebex.project.screens.sms

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.Categories
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager
import com.zalrebex.project.voice.ui.VoiceOneTimeView
import com.zalrebex.project.voice.ui.VoiceRecordView
import java.lang.ref.WeakReference
import res.IdRes

/**
 * The chat's voice recorder: holding the mic records, sliding left cancels, sliding up locks (then
 * the bar's trash cancels and its stop sends); letting go of the mic unlocked sends. While locked,
 * "listen once" makes the voice a one-time voice.
 */
@SuppressLint("ClickableViewAccessibility")
internal fun ConversationView.configureVoiceRecorder(view: View) {
    val bar = view.findViewById<View>(IdRes.conversation_voice_recorder)
    val inputRow = view.findViewById<View>(IdRes.conversation_input_row)
    val time = view.findViewById<TextView>(IdRes.conversation_voice_time)
    val slide = view.findViewById<View>(IdRes.conversation_voice_slide)
    val oneTimeView = VoiceOneTimeView(view.context)
    // Each tap flips the toggle and copies its state to VoiceManager.isOneTime, which sendRecord
    // puts on the message.
    val oneTime = view.findViewById<FrameLayout>(IdRes.conversation_voice_one_time).apply {
        addView(oneTimeView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setOnClickListener {
            oneTimeView.isChecked = !oneTimeView.isChecked
            VoiceManager.isOneTime = oneTimeView.isChecked
        }
    }
    val stop = view.findViewById<View>(IdRes.conversation_voice_stop)
    // The recorder's animated views lie over the bar (rising above it) and move as VoiceManager records.
    val recordView = VoiceRecordView(view.context)
    (bar as ViewGroup).addView(recordView)
    // Clipping is turned off here and in the parent because recordView draws above the bar; with
    // clipping on, its upper part would be cut off.
    bar.clipChildren = false
    (bar.parent as ViewGroup).clipChildren = false
    // VoiceManager keeps the view only weakly, so it does not hold this screen's views alive.
    VoiceManager.uiDelegate = WeakReference(recordView)

    // State none shows only the input row. Recording shows the bar with the slide hint. Locked
    // shows the bar with the one-time toggle and stop, which always share visibility. Any state
    // but locked resets the toggle's animation.
    fun showBar(state: VoiceManagerState) {
        val recording = state != VoiceManagerState.none
        bar.visibility = if (recording) View.VISIBLE else View.GONE
        inputRow.visibility = if (recording) View.GONE else View.VISIBLE
        slide.visibility = if (state == VoiceManagerState.recording) View.VISIBLE else View.GONE
        oneTime.visibility = if (state == VoiceManagerState.locked) View.VISIBLE else View.GONE
        stop.visibility = oneTime.visibility
        if (state == VoiceManagerState.locked) oneTimeView.play { } else oneTimeView.revertOldAnimationValues()
    }

    val ticker = object : Runnable {
        override fun run() {
            // The chain ends itself: once recording stops, the next run returns without posting
            // again.
            if (!VoiceManager.isRecording()) return
            time.text = Categories.getMinuteSecond(VoiceManager.currentDuration)
            time.postDelayed(this, 500)
        }
    }

    fun cancel() {
        VoiceManager.cancel()
        showBar(VoiceManager.state)
    }

    fun sendRecord() {
        // Without a record id nothing is being recorded, so nothing is sent. The recording is
        // stopped first so its duration and file are final, and every value is read before
        // reset().
        val id = VoiceManager.recordId ?: return
        VoiceManager.stopRecordAndPreparePlayer()
        val message = newMessage(MessageType.voice)
        message.msgId = id
        // The length is in whole seconds, at least one: 600 ms gives 0 and is raised to 1, and
        // 2500 ms gives 2.
        message.msg = maxOf(1, VoiceManager.duration / 1000).toString()
        message.filePath = VoiceManager.file(id).absolutePath
        message.ext = "m4a"
        message.isOneTimeMedia = VoiceManager.isOneTime
        VoiceManager.reset()
        showBar(VoiceManager.state)
        send(message)
    }

    view.findViewById<View>(IdRes.conversation_voice_trash).setOnClickListener { cancel() }
    stop.setOnClickListener { sendRecord() }
    var startX = 0f
    var startY = 0f
    val distance = getDp(80).toFloat()
    view.findViewById<View>(IdRes.conversation_mic_button).setOnTouchListener { mic, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Without the microphone permission, this press only asks for it; recording needs
                // a new press after the permission is granted.
                if (ContextCompat.checkSelfPermission(mic.context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), RECORD_AUDIO_REQUEST)
                } else {
                    // The views are laid out against the input row's width before showBar hides
                    // that row.
                    recordView.placeViews(inputRow.width)
                    // The start point, bar and ticker are set only when VoiceManager reports that
                    // the recording began; both gestures are then measured from that point.
                    if (VoiceManager.startRecord(MessagingService.msgIdForMessage(MessagingService.timeForMessage()))) {
                        startX = event.rawX
                        startY = event.rawY
                        showBar(VoiceManager.state)
                        ticker.run()
                    }
                }
            }
            // Moves count only while recording and unlocked. Left is checked first, so a drag of
            // 90 dp left and 90 dp up cancels rather than locks.
            MotionEvent.ACTION_MOVE -> if (VoiceManager.state == VoiceManagerState.recording) {
                if (startX - event.rawX > distance) {
                    cancel()
                } else if (startY - event.rawY > distance) {
                    VoiceManager.lock()
                    showBar(VoiceManager.state)
                }
            }
            // Lifting the finger sends only while unlocked; once locked, the bar's trash and stop
            // decide instead.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (VoiceManager.state == VoiceManagerState.recording) sendRecord()
        }
        // Every event is consumed, so the mic keeps receiving the MOVE and UP of a press it
        // started.
        true
    }
}

private const val RECORD_AUDIO_REQUEST = 1005
