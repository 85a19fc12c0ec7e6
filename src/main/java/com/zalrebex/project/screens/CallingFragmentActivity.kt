/*
 * onCreate binds the layout's views, subscribes to call events and takes the current AVSession;
 * without an active call it finishes at once. onCallEvent turns events for that session into the
 * ringing and ended flags. showState() then derives the buttons and status text from the session
 * plus those flags. Once the call is accepted, the timer reposts itself on the main handler every
 * second to show the talk time. The companion's instance points at the latest call screen created;
 * onDestroy clears it and removes every observer.
 */
package com.zalrebex.project.screens

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.media.AudioManager
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.zalrebex.project.core.Conference.ConferenceMemberPreview
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.screens.groupcall.ConferenceCallMembersBottomView
import com.zalrebex.project.screens.groupcall.ConferenceCallViewModel
import com.zalrebex.project.screens.groupcall.onSpeakerClickRouteUpdate
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.events.ZangiUIEventArgs
import com.zalrebex.project.core.events.ZangiUIEventTypes
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.signal.CallViewManager
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import java.util.Locale

/**
 * The call screen: who the call is with and where it stands (calling, ringing, the time since it
 * was answered, ended), with answer and decline while a call rings here, hang-up, mute and the
 * speaker, and a group call's members. It
 * follows the current call (AVSession.getCurrentAvSession) through the call events (RTMP_EVENT),
 * and closes a moment after the call ends. Leaving it keeps the call; the home screen then shows
 * the in-call panel.
 */
class CallingFragmentActivity : AppCompatActivity() {
    private lateinit var nameView: TextView
    private lateinit var stateView: TextView
    private lateinit var answerButton: Button
    private lateinit var declineButton: Button
    private lateinit var hangUpButton: Button
    private lateinit var muteButton: Button
    private lateinit var speakerButton: Button
    private lateinit var model: ConferenceCallViewModel
    private var session: AVSession? = null
    /**
     * Set when the other side starts ringing; the screen shows the ringing text until the call is
     * answered.
     */
    private var ringing = false
    /**
     * Set once, by an ending event. After that, call events are ignored and showState() leaves the
     * end text in place.
     */
    private var ended = false

    private val timer = object : Runnable {
        override fun run() {
            val call = session ?: return
            if (ended || !call.isAccepted) return
            // Seconds since the call started, on the elapsedRealtime clock. For example, 125 s
            // shows 02:05; past 99 minutes the minutes take three digits.
            val seconds = (SystemClock.elapsedRealtime() - call.startRelativeTime) / 1000
            stateView.text = String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60)
            // Reposts itself every second until the call ends or is no longer accepted.
            MainApplication.mainHandler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        setContentView(R.layout.calling_screen)
        nameView = findViewById(R.id.call_name)
        stateView = findViewById(R.id.call_state)
        answerButton = findViewById(R.id.call_answer)
        declineButton = findViewById(R.id.call_decline)
        hangUpButton = findViewById(R.id.call_hang_up)
        muteButton = findViewById(R.id.call_mute)
        speakerButton = findViewById(R.id.call_speaker)
        model = ViewModelProvider(this).get(ConferenceCallViewModel::class.java)
        model.route.observe(this) {
            speakerButton.setText(if (it == ConferenceCallViewModel.Route.SPEAKER) R.string.calls_speaker_on else R.string.calls_speaker)
        }
        speakerButton.setOnClickListener {
            val audio = getSystemService(AUDIO_SERVICE) as AudioManager
            @Suppress("DEPRECATION")
            audio.isSpeakerphoneOn = !audio.isSpeakerphoneOn
            // The system speakerphone is flipped first, then model is passed to
            // onSpeakerClickRouteUpdate. The button's label comes from the route observer above.
            onSpeakerClickRouteUpdate(model)
        }
        answerButton.setOnClickListener { answer() }
        // Declining an incoming call and hanging up both end the session the same way.
        declineButton.setOnClickListener { session?.hangUpCall() }
        hangUpButton.setOnClickListener { session?.hangUpCall() }
        muteButton.setOnClickListener {
            session?.let { if (it.isMuted) it.unMuteCall() else it.muteCall() }
            showState()
        }
        // Registered before the session check, so if the screen finishes right away, onDestroy
        // still removes it.
        NotificationCenter.addObserver(this, NotificationType.RTMP_EVENT) { onCallEvent(it as Intent?) }
        session = AVSession.getCurrentAvSession()
        // There is nothing to show when the session is null or the call is no longer active.
        if (session?.isCallActive != true) {
            finish()
            return
        }
        nameView.text = displayName(session!!)
        if (session!!.isConferenceCall) showMembers()
        // An action_answer extra answers on arrival; onNewIntent does the same for a screen that
        // is already open.
        if (intent.getBooleanExtra("action_answer", false)) answer()
        showState()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra("action_answer", false)) answer()
    }

    /** Asks for the microphone first; answers once it is allowed (refused, the call keeps ringing). */
    private fun answer() {
        // hasPermission returns false while it still has to ask, which ends this call. The
        // callback runs answer() again only after a grant.
        if (!ZangiPermissionUtils.hasPermission(this, 1001, true) { _, granted -> if (granted) answer() }) return
        session?.acceptCall()
        showState()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Passed on to ZangiPermissionUtils, which answer() asked through via hasPermission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        ZangiPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun onCallEvent(intent: Intent?) {
        @Suppress("DEPRECATION")
        val args = intent?.getParcelableExtra<ZangiUIEventArgs>(ZangiUIEventArgs.EXTRA_EMBEDDED) ?: return
        val call = session ?: return
        // Events for other sessions, and all events after the call ended, are dropped.
        if (args.sessionId != call.id || ended) return
        when (args.eventType) {
            ZangiUIEventTypes.RINGING -> ringing = true
            ZangiUIEventTypes.INCOMING, ZangiUIEventTypes.OUTGOING, ZangiUIEventTypes.RESULT_CALL, ZangiUIEventTypes.AUDIO, ZangiUIEventTypes.OTHER -> {}
            else -> {
                // Any other event type ends the call on this screen.
                ended = true
                stateView.setText(
                    when (args.eventType) {
                        // BUSY, UNAVAILABLE and TERMINATED get their own text; every other ending
                        // shows the failure text.
                        ZangiUIEventTypes.BUSY -> R.string.calls_busy
                        ZangiUIEventTypes.UNAVAILABLE -> R.string.calls_unavailable
                        ZangiUIEventTypes.TERMINATED -> R.string.call_end
                        else -> R.string.call_failed
                    }
                )
                // Closes after CLOSE_DELAY, so the end text can be read.
                MainApplication.mainHandler.postDelayed({ finish() }, CLOSE_DELAY)
            }
        }
        showState()
    }

    /** The buttons and the state text for where the call stands. */
    private fun showState() {
        val call = session ?: return
        // Example: an incoming call not yet answered shows answer and decline. After acceptCall it
        // shows hang-up, mute and speaker. Once ended, no buttons show at all.
        val ringsHere = call.isIncoming && !call.isAccepted && !ended
        answerButton.visibility = if (ringsHere) View.VISIBLE else View.GONE
        declineButton.visibility = if (ringsHere) View.VISIBLE else View.GONE
        hangUpButton.visibility = if (!ringsHere && !ended) View.VISIBLE else View.GONE
        muteButton.visibility = hangUpButton.visibility
        speakerButton.visibility = hangUpButton.visibility
        muteButton.isSelected = call.isMuted
        // Once the call has ended, the text that onCallEvent set stays.
        if (ended) return
        when {
            call.isAccepted -> {
                // Removed before running, so repeated showState() calls never stack a second chain
                // of timer posts.
                MainApplication.mainHandler.removeCallbacks(timer)
                timer.run()
            }
            // Incoming and still ringing here: the text says video or audio, by how the call
            // started.
            ringsHere -> stateView.setText(if (call.isCallStartFromVideo) R.string.incomming_video_call else R.string.incomming_audio_call)
            // Not ringing here, but a RINGING event arrived: the other side is ringing.
            ringing -> stateView.setText(R.string.ringing_txt)
            else -> stateView.setText(R.string.calling)
        }
    }

    /** A group call's strip of its members, who leave it as they decline or hang up. */
    private fun showMembers() {
        val members = ConferenceManager.members
        // The strip is created with the member count at this moment; members who join later are
        // not added here.
        val strip = ConferenceCallMembersBottomView(this, false, false, members.size)
        members.forEach { strip.membersAdapter?.addMemberPreview(ConferenceMemberPreview(it)) }
        findViewById<FrameLayout>(R.id.call_members).addView(strip)
        // Each CONFERENCE_MEMBER_LEFT notice carries a String, which removeMember takes to drop
        // that member.
        NotificationCenter.addObserver(this, NotificationType.CONFERENCE_MEMBER_LEFT) { strip.membersAdapter?.removeMember(it as String) }
    }

    private fun displayName(call: AVSession): String {
        // A group call shows the group's name, or a generic incoming-group-call label.
        if (call.isConferenceCall) return call.zangiRecent.group?.filedName ?: getString(R.string.incoming_group_call)
        val number = call.dialNumber ?: ""
        // Contacts are looked up without a leading +. With no contact, the profile decides the
        // name. A missing dial number is looked up as an empty string.
        return ContactsManager.getContactByNumber(number.removePrefix("+"))?.name
            ?: ZangiProfileServiceImpl.setNameByProfile(ZangiProfileServiceImpl.getInstance().getUserProfile(number), number)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // CallViewManager.inPipMode mirrors whether this screen is in picture-in-picture.
        CallViewManager.inPipMode = isInPictureInPictureMode
    }

    override fun onDestroy() {
        NotificationCenter.removeObserver(this)
        MainApplication.mainHandler.removeCallbacks(timer)
        // A newer call screen may already have replaced instance in its own onCreate. Only this
        // screen's own reference is cleared, together with the PiP flag.
        if (instance === this) {
            instance = null
            CallViewManager.inPipMode = false
        }
        super.onDestroy()
    }

    /** True until the call screen finishes. */
    fun isActivityIsActive(): Boolean = !isFinishing && !isDestroyed

    companion object {
        /**
         * Milliseconds between the end of a call and the screen closing.
         */
        private const val CLOSE_DELAY = 1500L

        /** The live call screen, if there is one. */
        @SuppressLint("StaticFieldLeak")
        var instance: CallingFragmentActivity? = null
            private set

        /** The intent the call's notifications open the call screen with (the last one made). */
        private var callActivityIntent: Intent? = null

        fun setCallActivityIntent(intent: Intent) {
            callActivityIntent = intent
        }
    }
}
