package com.zalrebex.project.core.model.sms.info

/**
 * What the chat has worked out about a message's text, stored beside it: whether it has smileys
 * or a link (1 yes, 0 no, -1 not worked out yet) and the measured bubble widths.
 */
class ZangiMessageInfo {
    var msgId: String? = null
    var hasSmile: Int = -1
    var hasLink: Int = -1
    var width: Float = -1f
    var lWidth: Float = -1f
}
