package com.zalrebex.project.core.model.sms.info

/** One group member's delivery or seen report for a message. */
class MessageStatusInfo(
    var msgId: String? = null,
    var number: String? = null,
    var status: Int = 0,
    var time: Long = 0
)
