/*
 * Builds, posts and cancels the app's system notifications for chat messages, missed calls,
 * incoming and ongoing calls, and voice-message playback, from one stateless object that fetches
 * the application context on every call. A message batch enters through showMessageNotification:
 * it is checked against mute and notification settings, stored through ZNotificationDao, read back
 * as the conversation's full list and rendered as one notification keyed by the conversation id's
 * hash. Call notifications are only built and returned to the caller, while missed-call and
 * playback notifications are posted under fixed ids. Privacy checks first decide whether anything
 * is shown at all, then whether the text is swapped for generic strings. The removal methods
 * cancel by the same ids and delete stored rows, so the next rebuild of a conversation's list no
 * longer contains them.
 */
package com.zalrebex.project.push

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.telephony.TelephonyManager
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.media.app.NotificationCompat.MediaStyle

import com.zalrebex.project.CallActionReceiver
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ReplyMessageBroadcastReceiver
import com.zalrebex.project.core.roundBitmap
import com.zalrebex.project.core.dataBase.ZNotification
import com.zalrebex.project.core.dataBase.ZNotificationDao
import com.zalrebex.project.core.managers.DrawableManager
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.services.impl.ZangiMuteService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AvatarImageView
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.enums.ActivityAction
import com.zalrebex.project.managers.ConversationNotificationManager
import com.zalrebex.project.screens.CallActivity
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.settings.passCode.UnLockAppView
import com.zalrebex.project.services.PassCodeController
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.voice.managers.MediaActionReceiver

import java.util.ArrayList

object NotificationController {
    /**
     * Fixed notification ids. The cancel methods only work because they use the same constants
     * that were used when posting. Several of them double as PendingIntent request codes, which
     * keeps those intents from replacing each other.
     */
    private const val CALL_NOTIFICATION_ID = 19833892
    private const val ANSWER_DECLINE_NOTIFICATION_ID = 19833893
    const val MEDIA_PLAY_BACK_NOTIFICATION_ID = 19833894
    const val MISSED_CALL_ID = 19833899
    private const val TAG = "NotificationController"

    /**
     * hideAnswerDeclineNotification cancels this id together with the answer/decline one, so any
     * notification posted under it disappears when the call UI is hidden.
     */
    const val FOREGROUND_SERVICE_ID = 101

    const val fileTransferForegroundSeviceType = 0
    const val answerDeclineForegroundSeviceType = 1
    const val incallForegroundSeviceType = 2

    /**
     * Every method fetches the context through this call and nothing is cached, so
     * MainApplication.mainContext must be set before any method here runs.
     */
    private fun getContext(): Context {
        return MainApplication.mainContext
    }

    /**
     * The order of checks matters: a hidden chat always gets the generic "new message" text, even
     * when previews are allowed. Only a message that passes every check in
     * canShowNotificationContent shows its real text. A null msg then becomes an empty line rather
     * than a crash.
     */
    private fun getNotificationBody(message: ZNotification): String {
        return when {
            message.isHidden -> getContext().getString(R.string.new_message)

            !canShowNotificationContent(message) -> getContext().getString(R.string.send_you_message_text)

            else -> message.msg ?: ""
        }
    }

    /**
     * Posts under the single MISSED_CALL_ID, so each new missed call replaces the previous one
     * instead of stacking. The built notification is then handed to BadgeManager, the same way the
     * message path does it.
     */
    fun showMissedCallNotification(message: ZNotification) {
        Log.i(TAG, "showMissedCallNotification")
        val context = getContext()

        val chanelId = SystemServiceManager.missedCallChanelIdGetAndCreate()

        // Tapping the notification opens MainActivity with the caller's number and the missed-call
        // action ordinal, so MainActivity can route to the missed-call screen.
        val contentIntent = getMissedCallContentIntent(message.from)
        val notificationBuilder = NotificationCompat.Builder(context, chanelId)
            .setDefaults(7)
            .setTicker(message.msg)
            .setSmallIcon(R.drawable.join_icon_notification)
            .setAutoCancel(true)
            .setColor(ContextCompat.getColor(context, R.color.app_main_color))
            .setContentTitle(message.msg)
            .setContentText(message.name)
            .setLights(0xff0000ff.toInt(), 100, 3000)
        setContentIntent(notificationBuilder, contentIntent)
        // Group calls get only the tap intent. One-to-one calls also get a call-back button and an
        // inline reply into the conversation.
        if (!message.isGroup) {
            // The display name is passed as the phoneNumber parameter and the conversation id as
            // the contactIdentifier. getOpenCallContentIntent stores them under the display-name
            // and calling-action extras respectively.
            val openCallPendingIntent = getOpenCallContentIntent(message.name, message.conversationId)
            notificationBuilder.addAction(R.drawable.notifications_call_button, context.getString(R.string.titel_call), openCallPendingIntent)
            notificationBuilder.addAction(getReplyAction(message.conversationId))
        }
        val notification = notificationBuilder.build()
        val manager = SystemServiceManager.getNotificationManager()
        manager?.notify(MISSED_CALL_ID, notification)
        // A short partial wake lock is taken right after posting, as in showMessageNotification.
        SystemServiceManager.acquirePartialWakeLock(100)
        BadgeManager.calculateMessageBadges(notification)
    }

    /**
     * Decline goes to a broadcast receiver rather than an activity, so declining does not bring
     * the app to the front. Request code 1 plus FLAG_UPDATE_CURRENT means each build reuses and
     * refreshes one PendingIntent.
     */
    private fun declinePending(): PendingIntent {
        val intent = Intent(getContext(), CallActionReceiver::class.java)
        intent.putExtra("action_decline", true)
        return PendingIntent.getBroadcast(getContext(), 1, intent, getFlags())
    }

    /**
     * Answer opens CallingFragmentActivity with the answer flag. Its request code 0 does not clash
     * with the decline intent, because the two target different components.
     */
    private fun answerPending(): PendingIntent {
        val intentAnswer = Intent(getContext(), CallingFragmentActivity::class.java)
        intentAnswer.putExtra("action_answer", true)
        return PendingIntent.getActivity(getContext(), 0, intentAnswer, getFlags())
    }

    /**
     * The answer/decline and foreground ids are cancelled first, then the call id. Failures are
     * only logged, so callers can call this whenever they like, even if nothing is showing.
     */
    fun hideCallNotification() {
        hideAnswerDeclineNotification()
        try {
            val manager = SystemServiceManager.getNotificationManager()
            manager?.cancel(CALL_NOTIFICATION_ID)
        } catch (e: Exception) {
            e.localizedMessage?.let {
                Log.e(TAG, it)
            }
        }
    }

    /**
     * Both cancels share one try block, so if the first throws, the foreground id is not cancelled
     * in that call.
     */
    fun hideAnswerDeclineNotification() {
        try {
            val manager = SystemServiceManager.getNotificationManager()
            manager?.cancel(ANSWER_DECLINE_NOTIFICATION_ID)

            val manager2 = SystemServiceManager.getNotificationManager()
            manager2?.cancel(FOREGROUND_SERVICE_ID)
        } catch (e: Exception) {
            e.localizedMessage?.let {
                Log.e(TAG, it)
            }
        }
    }

    /**
     * From Android 12 every PendingIntent must declare its mutability, so these are immutable
     * there. The reply action sets its own flags because the system must write into that intent.
     */
    private fun getFlags(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
    }

    /**
     * Builds the incoming-call notification without posting it; the caller decides how to show it.
     * The full-screen intent, the "call" category and maximum priority let the system present it
     * over other apps or the lock screen.
     */
    fun makeAnswerDeclineNotification(message: ZNotification): Notification {
        Log.i(TAG, "create makeAnswerDeclineNotification")
        val context = getContext()
        var channelId =
            SystemServiceManager.inCallAppChanelIdBackgroundGetAndCreate()
        // Building this intent also registers it on CallingFragmentActivity as a side effect, so
        // it happens each time a notification is made.
        val contentIntent = getAnswerDeclineContentIntent()
        val remoteViews = createAndGetRemoteViews(message)
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.join_icon_notification)
            .setAutoCancel(false)
            .setSound(Uri.parse(""))
            .setColor(ContextCompat.getColor(context, R.color.app_main_color))
            .setCustomContentView(remoteViews)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setFullScreenIntent(contentIntent, true)
            .setCategory("call")
            .setPriority(NotificationCompat.PRIORITY_MAX)

        return builder.build()
    }

    /**
     * The layout is a custom in_call view. Its avatar comes from the same fallback chain as
     * message notifications, and its two buttons are wired to the answer activity and the decline
     * broadcast.
     */
    private fun createAndGetRemoteViews(message: ZNotification): RemoteViews {
        val remoteViews = RemoteViews(getContext().packageName, R.layout.in_call)
        remoteViews.setTextViewText(R.id.app_incoming_call, message.msg)
        remoteViews.setTextViewText(R.id.tv_name, message.name)
        remoteViews.setImageViewBitmap(R.id.photo, getBitmap(message, message.name))
        remoteViews.setOnClickPendingIntent(R.id.answer_btn, answerPending())
        remoteViews.setOnClickPendingIntent(R.id.decline_btn, declinePending())
        return remoteViews
    }

    /**
     * The action is sent as an enum ordinal, so the receiving activity must decode it with the
     * same ActivityAction order. Reordering that enum changes which screen opens.
     */
    private fun getAnswerDeclineContentIntent(): PendingIntent {
        val intent = Intent(getContext(), CallingFragmentActivity::class.java)
        intent.putExtra("action", ActivityAction.ACTION_SHOW_AVSCREEN.ordinal)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        CallingFragmentActivity.setCallActivityIntent(intent)
        // The request code differs from the one used for the in-call intent, so this PendingIntent
        // and that one stay separate even though their intents look alike.
        return PendingIntent.getActivity(
            getContext(),
            ANSWER_DECLINE_NOTIFICATION_ID,
            intent,
            getFlags()
        )
    }

    /**
     * Returned, not posted. setOngoing keeps the user from swiping it away while the call lasts,
     * and the "service" category marks it as belonging to a running service.
     */
    fun makeInCallNotification(message: ZNotification): Notification {
        Log.i(TAG, "create makeInCallNotification")
        val context = getContext()
        val channelId =
            SystemServiceManager.inCallAppChanelIdForGroundGetAndCreate()
        // Uses CALL_NOTIFICATION_ID as its request code, so rebuilding it refreshes the same
        // PendingIntent rather than adding a new one.
        val contentIntent = getInCallContentIntent()
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.join_icon_notification)
            .setAutoCancel(false)
            .setColor(ContextCompat.getColor(context, R.color.app_main_color))
            .setContentIntent(contentIntent)
            .setContentTitle("DIAL")
            .setTicker(message.msg)
            .setContentText(message.msg)
            .setOngoing(true)
            .setCategory("service")
            .setPriority(NotificationCompat.PRIORITY_MAX)
        return builder.build()
    }

    private fun getInCallContentIntent(): PendingIntent {
        val intent = Intent(getContext(), CallingFragmentActivity::class.java)
        intent.putExtra("action", ActivityAction.ACTION_SHOW_AVSCREEN.ordinal)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        CallingFragmentActivity.setCallActivityIntent(intent)
        return PendingIntent.getActivity(getContext(), CALL_NOTIFICATION_ID, intent, getFlags())
    }

    /**
     * play=true means audio is playing, so the notification offers Pause; false offers Play. The
     * one action sits at index 0, which is why the compact view shows index 0. It is reposted
     * under one fixed id, and setOnlyAlertOnce keeps each play/pause toggle from alerting again.
     */
    fun showVoicePlayBackNotification(message: ZNotification, play: Boolean, conversationId: String, mediaSession: MediaSessionCompat?) {
        Log.i(TAG, "create showVoicePlayBackNotification")
        @Suppress("DEPRECATION")

        var action = if (play) {
            NotificationCompat.Action(R.drawable.ic_voice_pause, "Pause", getPauseBackContentIntent())
        } else {
            NotificationCompat.Action(R.drawable.ic_voice_play, "Play", getPlayBackContentIntent())
        }
        val context = getContext()

        try {
            val displayName = getDisplayName(message)
            val bitmap = getBitmap(message, displayName)

            val channelId = SystemServiceManager.voiceMediaPlayBackChannelIdGetAndCreate()
            val contentIntent = getContentIntent(conversationId)
            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.join_icon_notification)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.app_main_color))
                .setContentIntent(contentIntent)
                .setContentTitle(displayName)
                .setTicker(message.msg)
                .setContentText(message.msg)
                .setLargeIcon(bitmap)
                .setStyle(
                    MediaStyle()
                        .setMediaSession(mediaSession?.sessionToken)
                        .setShowActionsInCompactView(0)
                )
                .addAction(action)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)

            val notification = builder.build()
            val manager = SystemServiceManager.getNotificationManager()
            manager?.notify(MEDIA_PLAY_BACK_NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            // Any failure while building or posting is only logged, so playback goes on without a
            // notification.
            Log.e(TAG, e.localizedMessage)
        }
    }

    /**
     * Play and pause both broadcast to MediaActionReceiver. Their action strings, not the request
     * codes 0 and 1, are what the receiver tells apart.
     */
    private fun getPlayBackContentIntent(): PendingIntent {
        val intent = Intent(getContext(), MediaActionReceiver::class.java)
        intent.action = "ACTION_PLAY"
        return PendingIntent.getBroadcast(getContext(), 0, intent, getFlags())
    }

    private fun getPauseBackContentIntent(): PendingIntent {
        val intent = Intent(getContext(), MediaActionReceiver::class.java)
        intent.action = "ACTION_PAUSE"
        return PendingIntent.getBroadcast(getContext(), 1, intent, getFlags())
    }

    /**
     * Ringing and off-hook both count as being on a call. On Android 12 and later, the call state
     * is read only when READ_PHONE_STATE is granted; without that permission, or if the read
     * throws, the state stays idle.
     */
    private fun isUserOnCall(): Boolean {
        @Suppress("DEPRECATION")
        var callState = TelephonyManager.CALL_STATE_IDLE
        val context = MainApplication.mainContext
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && telephonyManager != null) {
                    callState = telephonyManager.callStateForSubscription
                }
            } catch (e: Exception) {
                callState = TelephonyManager.CALL_STATE_IDLE
            }
        } else {
            callState = telephonyManager?.callState ?: TelephonyManager.CALL_STATE_IDLE
        }
        return callState == TelephonyManager.CALL_STATE_RINGING || callState == TelephonyManager.CALL_STATE_OFFHOOK
    }

    /**
     * The first match wins: offline SMS, then hidden chat, then group, then one-to-one. For
     * example, a hidden group chat lands on the hidden-chat channel. Each getter creates its
     * channel on first use.
     */
    private fun getChannelId(isGroup: Boolean, isHiddenChat: Boolean, isOfflineSms: Boolean): String {
        return when {
            isOfflineSms -> SystemServiceManager.offLineSmsChanelIdGetAndCreate()
            isHiddenChat -> SystemServiceManager.hiddenChatChannelIdGetAndCreate()
            isGroup -> SystemServiceManager.groupChanelIdGetAndCreate()
            else -> SystemServiceManager.smsChanelIdGetAndCreate()
        }
    }

    /**
     * Only the first message of the batch drives the checks, the title, the ticker text and the
     * channel. Every message in the batch is stored, though, and all stored messages of the
     * conversation become lines of the style. An empty batch does nothing.
     */
    fun showMessageNotification(messages: List<ZNotification>) {
        Log.i(TAG, "showMessageNotification")
        if (messages.isEmpty()) {
            return
        }

        val message = messages[0]

        if (!canShowNotification(message)) return
        // An edited message is shown only if its original is still stored. For example, once
        // removeNotifications has deleted that id, a later edit does not bring the notification
        // back.
        if (message.isEdited && ZNotificationDao.getWithMsgId(message.msgId) == null) {
            return
        }

        val context = getContext()
        // The batch is stored before the list is read back, so the list read below already
        // contains it.
        for (m in messages) {
            Log.i(TAG, "NT -> start " + m.msgId)
            ZNotificationDao.insert(m)
        }

        var messageList: ArrayList<ZNotification>
        // A hidden chat shows only the current message, so stored earlier messages of that chat
        // never appear in the notification.
        if (message.isHidden) {
            messageList = arrayListOf(message)
        } else {
            messageList = ZNotificationDao.get(message.conversationId)
        }
        // Sorted by time in ascending order, so the inbox or messaging lines run from oldest to
        // newest.
        if (messageList.size > 1) {
            messageList.sortBy { it.time }
        }
        val displayName = getDisplayName(message)
        val bitmap = getBitmap(message, displayName)
        val messageBody = getNotificationBody(message)

        val contentIntent = getContentIntent(message.conversationId)
        Log.i(TAG, "NT -> start display " + messageBody + " msgId = " + message.msgId)

        try {
            val chanelId =
                getChannelId(message.isGroup, message.isHidden, false)

            // setNumber carries the count of stored messages in the conversation, not the batch
            // size. For example, three stored messages plus a new batch of two shows five.
            val builder = NotificationCompat.Builder(context, chanelId)
                .setDefaults(6)
                .setTicker(displayName + ": " + messageBody)
                .setSmallIcon(R.drawable.join_icon_notification)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.app_main_color))
                .setContentTitle(displayName)
                .setLights(0xff0000ff.toInt(), 100, 3000)
                .setNumber(messageList.size)
                .setPriority(getPriority(message.isHidden))
                .setLargeIcon(bitmap)
                .setStyle(getStyle(displayName, bitmap, messageList))

            setContentIntent(builder, contentIntent)

            // Hidden chats get no inline reply, so the notification offers nothing that would
            // reveal the conversation.
            if (!message.isHidden) {
                val replyAction = getReplyAction(message.conversationId)
                builder.addAction(replyAction)
            }

            Log.i(TAG, "show notification msgId = " + message.msgId)

            val notification = builder.build()

            val manager = SystemServiceManager.getNotificationManager()
            // The id is the conversation id's hash, so every new batch for a conversation replaces
            // that conversation's single notification.
            manager?.notify(message.conversationId.hashCode(), notification)
            SystemServiceManager.acquirePartialWakeLock(100)
            Log.i(TAG, "calculateMessageBadges msgId = " + message.msgId)
            BadgeManager.calculateMessageBadges(notification)
        } catch (e: Exception) {
            Log.e(TAG, e.localizedMessage)
        }
        Log.i(TAG, "show notification end")
    }

    fun removeMediaPlayBackNotifications() {
        try {
            val manager = SystemServiceManager.getNotificationManager()
            manager?.cancel(MEDIA_PLAY_BACK_NOTIFICATION_ID)
        } catch (e: Exception) {
            e.localizedMessage?.let {
                Log.e(TAG, it)
            }
        }
    }

    fun removeMissedNotifications() {
        try {
            val manager = SystemServiceManager.getNotificationManager()
            manager?.cancel(MISSED_CALL_ID)
        } catch (e: Exception) {
            e.localizedMessage?.let {
                Log.e(TAG, it)
            }
        }
    }

    /**
     * A null id returns before the store is touched. Otherwise the notification posted under the
     * string's hash is cancelled, and the stored rows are deleted at the end whichever path ran,
     * even with no notification manager.
     */
    fun removeNotifications(messageId: String?) {
        if (messageId == null) {
            return
        }
        Log.i(TAG, "hideMSGNotification -> start $messageId")
        val manager = SystemServiceManager.getNotificationManager()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // activeNotifications exists only from Android 6.0, so older versions just cancel by
            // id in the else branch.
            if (manager?.activeNotifications != null) {
                try {
                    manager.cancel(messageId.hashCode())
                    Log.i(TAG, "hideMSGNotification -> manager.cancel $messageId")
                    val notifications = manager.activeNotifications
                    // Count the other message notifications still shown in the group
                    var count = 0
                    // Counts the notifications still showing in the SMS group, excluding the one
                    // just cancelled.
                    for (notification in notifications) {
                        if (notification.notification.group != null && notification.notification.group == "SMS_NOTIFICATION_GROUP_KEY" && notification.id != messageId.hashCode()) {
                            count++
                        }
                    }
                    Log.i(TAG, "hideMSGNotification -> count == $count")
                    // For example, if after the cancel exactly one other grouped notification
                    // remains, the two fixed ids are cancelled and then everything else. With zero
                    // or two or more remaining, nothing further is cancelled.
                    if (count == 1) {
                        Log.i(TAG, "hideMSGNotification -> cancel")
                        manager.cancel(111111)
                        manager.cancel(1)
                        manager.cancelAll()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "hideMSGNotification -> Exception e = " + e.message + " " + messageId)
                }
            } else {
                Log.e(TAG, "hideMSGNotification -> getNotificationManager() == null " + messageId)
            }
        } else {
            if (manager != null) {
                try {
                    manager.cancel(messageId.hashCode())
                } catch (e: Exception) {
                    e.localizedMessage?.let {
                        Log.e(TAG, it)
                    }
                }
            }
        }
        ZNotificationDao.delete(messageId)
    }

    /**
     * cancelAll removes every notification of the app, including call and playback ones, and then
     * clears the whole store.
     */
    fun removeAllNotifications() {
        val manager = SystemServiceManager.getNotificationManager()
        if (manager != null) {
            try {
                manager.cancelAll()
            } catch (e: Exception) {
                e.localizedMessage?.let {
                    Log.e(TAG, it)
                }
            }
        }
        ZNotificationDao.deleteAll()
    }

    private fun setContentIntent(builder: NotificationCompat.Builder, intent: PendingIntent) {
        builder.setContentIntent(intent)
    }

    /**
     * Returns a style in both branches: before Android 9 an inbox with one line per message, from
     * 9 on a messaging style. In the messaging style a single Person built from the display name
     * and avatar is the sender of every message, each stamped with its stored time.
     */
    private fun getStyle(displayName: String, bitmap: Bitmap, messages: List<ZNotification>): NotificationCompat.Style? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            val inboxStyle: NotificationCompat.InboxStyle = NotificationCompat.InboxStyle()
            for (m in messages) {
                inboxStyle.addLine(getNotificationBody(m))
            }
            return inboxStyle
        }

        val person = Person.Builder()
            .setName(displayName)
            .setIcon(IconCompat.createWithBitmap(bitmap))
            .build()

        val messagingStyle: NotificationCompat.MessagingStyle = NotificationCompat.MessagingStyle(person)
        for (m in messages) {
            messagingStyle.addMessage(NotificationCompat.MessagingStyle.Message(getNotificationBody(m), m.time, person))
        }
        messagingStyle.setConversationTitle(displayName)
        return messagingStyle
    }

    /**
     * The value depends on whether the chat is hidden and on the API level at or above Android
     * 7.0. A hidden chat always gets the higher of the two values for its branch. From Android 8.0
     * on, the channel's importance decides instead.
     */
    private fun getPriority(isHidden: Boolean): Int {
        if (isHidden) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return 4
            } else {
                return 1
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return 2
            }
            return -1
        }
    }

    /**
     * The RemoteInput key is what the system uses to store the typed text, so
     * ReplyMessageBroadcastReceiver must read it under the same key. setShowsUserInterface(false)
     * lets the reply be sent without opening the app.
     */
    private fun getReplyAction(conversationId: String): NotificationCompat.Action {
        val context = getContext()
        val replyLabel = getContext().getString(R.string.reply)
        val remoteInput = RemoteInput.Builder("com.zalrebex.dial.REPLY_MESSAGE_TEXT").setLabel(replyLabel).build()

        val replyIntent = Intent(context, ReplyMessageBroadcastReceiver::class.java)
        replyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Carries the same action ordinal and conversation extra as the content intent, so the
        // receiver can tell which chat the reply belongs to.
        replyIntent.putExtra("action", ActivityAction.ACTION_SHOW_SMS.ordinal)
        replyIntent.putExtra("com.zalrebex.dial.c_jid", conversationId)
        // Keyed by conversation hash for the same reason as the content intent, so a reply goes to
        // the chat it was typed in.
        // The reply's text is filled into this intent by the system, so it must be mutable.
        val replyFlags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val replyPendingIntent = PendingIntent.getBroadcast(context, conversationId.hashCode(), replyIntent, replyFlags)

        return NotificationCompat.Action.Builder(
            android.R.drawable.ic_menu_send,
            replyLabel,
            replyPendingIntent
        )
            .addRemoteInput(remoteInput)
            .setSemanticAction(1)
            .setShowsUserInterface(false)
            .setAllowGeneratedReplies(true)
            .build()
    }

    /**
     * The request code is the conversation's hash, so each conversation keeps its own
     * PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras on each post, and tapping opens that
     * chat in MainActivity.
     */
    private fun getContentIntent(conversationId: String): PendingIntent {
        val context = getContext()
        val contentIntent = Intent(context, MainActivity::class.java)
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        contentIntent.putExtra("action", ActivityAction.ACTION_SHOW_SMS.ordinal)
        contentIntent.putExtra("com.zalrebex.dial.c_jid", conversationId)
        return PendingIntent.getActivity(context, conversationId.hashCode(), contentIntent, getFlags())
    }

    private fun getMissedCallContentIntent(peerNumber: String): PendingIntent {
        val context = getContext()
        val contentIntent = Intent(context, MainActivity::class.java)
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        contentIntent.putExtra(Constants.MISSED_CALL_DISPLAY_NUMBER, peerNumber)
        contentIntent.putExtra("action", ActivityAction.ACTION_SHOW_MISSED_CALL.ordinal)
        return PendingIntent.getActivity(context, MISSED_CALL_ID, contentIntent, getFlags())
    }

    /**
     * Shares MISSED_CALL_ID as its request code with the missed-call tap intent. The two still
     * stay separate because they target different activities. The extra tells CallActivity the
     * call came from the missed-call notification.
     */
    private fun getOpenCallContentIntent(phoneNumber: String, contactIdentifier: String): PendingIntent {
        val context = getContext()
        val openCallIntent = Intent(context, CallActivity::class.java)
        openCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        openCallIntent.putExtra(Constants.CALLING_ACTION, contactIdentifier)
        openCallIntent.putExtra(Constants.CALLING_ACTION_DISPLAY_NAME, phoneNumber)
        openCallIntent.putExtra(Constants.HIDE_MSG_NOTIFICATION_FROM_MISSED, true)
        return PendingIntent.getActivity(context, MISSED_CALL_ID, openCallIntent, getFlags())
    }

    /**
     * Tries each source in turn until one yields a bitmap: the avatar file saved under the
     * conversation id, the contact's avatar file by ppUriSuffix, then contact.getAvatar(0) if
     * identifire is non-empty. After those come a letter bitmap of the display name and finally
     * the default vector avatar, which throws if even that fails to load. The result is rounded to
     * 40dp square.
     */
    private fun getBitmap(message: ZNotification, displayName: String?): Bitmap {
        var bitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(message.conversationId), BitmapFactory.Options())
        if (bitmap == null) {
            val contact = message.contactNumber?.firstContact
            if (contact != null) {
                if (contact.ppUriSuffix != null) {
                    bitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(contact.ppUriSuffix), BitmapFactory.Options())
                } else if (contact.identifire != "") {
                    bitmap = contact.getAvatar(0)
                }
            }
        }
        if (bitmap == null) {
            bitmap = AvatarImageView.getLetterBitmap(getContext(), displayName)
        }

        if (bitmap == null) {
            bitmap = DrawableManager.getBitmapFromVectorDrawable(getContext(), R.drawable.ic_default_contact_avatar)!!
        }

        return bitmap.roundBitmap(ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40))
    }

    /**
     * Hidden chats show the app name instead of the contact name, in the title, the Person and the
     * ticker.
     */
    private fun getDisplayName(message: ZNotification): String {
        return if (message.isHidden) {
            getContext().getString(R.string.app_name)
        } else message.name
    }

    /**
     * A muted conversation gets no notification at all, nor does a message of a kind (personal or
     * group) whose notifications are turned off. Other privacy settings only hide the text.
     */
    private fun canShowNotification(message: ZNotification): Boolean {
        val mute = ZangiMuteService.getInstance().getMute(message.conversationId)
        if (mute != null && mute.isMuted == true) {
            return false
        }
        // The setting key depends on whether the message is from a group or one-to-one. Only an
        // explicit false blocks the notification; a null, meaning no stored setting, lets it
        // through.
        val kind = if (message.isGroup) "com.zalrebex.dial.SHOW_GROUP_MESSAGE_NOTIFICATION" else "com.zalrebex.dial.SHOW_P2P_MESSAGE_NOTIFICATION"
        if (ConversationNotificationManager.getDefaultNotificationStatus(kind) == false) {
            return false
        }

        return true
    }

    /**
     * Any single rule returning false swaps the real text for a generic line. A positive stealth
     * time, stealth mode, a mute, per-conversation or global preview settings turned off, an open
     * unlock screen, or a passcode without notification permission each hide it.
     */
    private fun canShowNotificationContent(message: ZNotification): Boolean {
        if (message.stealthTime > 0) {
            return false
        }

        if (message.isStealthModeOn) {
            return false
        }

        val mute = ZangiMuteService.getInstance().getMute(message.conversationId)
        if (mute != null && mute.isMuted == true) {
            return false
        }

        // The per-conversation key is "NOTIFICATION" followed by the conversation id. As with the
        // defaults, only an explicit false hides the text, and null allows it.
        val status = ConversationNotificationManager.getNotificationStatus("NOTIFICATION" + message.conversationId)
        if (status == false) {
            return false
        }

        if (ConversationNotificationManager.getDefaultNotificationStatus("com.zalrebex.dial.SHOW_PREVIEW") == false) {
            return false
        }

        // While the unlock view exists the app is locked, so the text stays hidden until it is
        // unlocked.
        if (UnLockAppView.getInstance() != null) {
            return false
        }

        // Text is hidden when a passcode is enabled, unless PassCodeController allows
        // notifications anyway.
        if (PassCodeController.passCodeIsEnable() && !PassCodeController.showNotification()) {
            return false
        }

        return true
    }
}
