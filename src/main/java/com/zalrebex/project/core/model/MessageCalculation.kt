package com.zalrebex.project.core.model

import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.ZangiMessage

/** What a message's row works out once for its bubble (the sender's name), kept per message id. */
class MessageCalculation private constructor(private val message: ZangiMessage) {

    /** The name shown over an incoming group message, looked up once. */
    val senderName: String? by lazy { ContactNumber.getNumberName(message.from, message.email) }

    companion object {
        private val calculations = HashMap<String?, MessageCalculation>()

        /** The message's calculation; a new one when there is none and create is set, else null. */
        @Synchronized
        fun getCalculationObject(msgId: String?, message: ZangiMessage, create: Boolean): MessageCalculation? {
            calculations[msgId]?.takeIf { it.message.from == message.from }?.let { return it }
            if (!create) return null
            return MessageCalculation(message).also { calculations[msgId] = it }
        }
    }
}
