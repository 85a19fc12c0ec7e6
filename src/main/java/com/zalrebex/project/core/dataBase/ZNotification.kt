package com.zalrebex.project.core.dataBase

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.StealthManager
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.signal.AVSession

/**
 * A notification the app has shown or will show: a chat message, a call or the voice player,
 * with what the notification needs to decide on privacy and channel.
 */
class ZNotification() {
    var msgId: String? = null
    var msg: String? = null
    var from: String = ""
    var name: String = ""
    /** The chat's jid: notifications of one chat are grouped under it. */
    var conversationId: String = ""
    var time: Long = 0
    var isGroup = false
    var isHidden = false
    var isEdited = false
    var isInCall = false
    var contactNumber: ContactNumber? = null
    /** How long the message may be seen before it goes; 0 for a normal message. */
    var stealthTime: Long = 0
    var isStealthModeOn = false

    /** The notification of a chat message; the name is the chat's name, else the sender. */
    constructor(message: ZangiMessage) : this() {
        msgId = message.msgId
        msg = message.msg
        from = message.from ?: ""
        conversationId = message.chat ?: ""
        time = message.time
        isGroup = message.isGroup
        val conversation = message.conversation
        name = conversation?.name ?: message.from ?: ""
        isHidden = conversation?.visibilityStatus == 1
        isStealthModeOn = StealthManager.isStealthModeOn(conversationId)
        contactNumber = conversation?.contactNumber
    }

    /** The notification of a call: its party and where the call stands (ringing, or in the call). */
    constructor(session: AVSession) : this() {
        val number = session.dialNumber ?: ""
        from = number
        conversationId = number.removePrefix("+")
        contactNumber = StorageService.getContactNumber(conversationId)
        name = contactNumber?.firstContact?.name
            ?: ZangiProfileServiceImpl.setNameByProfile(ZangiProfileServiceImpl.getInstance().getUserProfile(conversationId), number)
        isInCall = session.isAccepted || session.isOutgoing
        isGroup = session.isConferenceCall
        val text = when {
            isInCall -> R.string.calls_ongoing_call
            session.isCallStartFromVideo -> R.string.incomming_video_call
            else -> R.string.incomming_audio_call
        }
        msg = MainApplication.mainContext.getString(text)
        time = System.currentTimeMillis()
    }
}
