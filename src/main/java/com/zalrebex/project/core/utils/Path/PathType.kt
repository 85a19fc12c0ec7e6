package com.zalrebex.project.core.utils.Path

import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage

/** The kinds of files a message can have, each kept in its own folder. */
enum class PathType {
    image, voice, file, gif, gifTemp, video, thumbnail, contactAvatar;

    companion object {
        /** The kind of the message's file, or null for a message without one. */
        fun getPathTypeByMessage(message: ZangiMessage?): PathType? = when {
            message == null -> null
            message.isGif() -> gif
            else -> when (message.messageType) {
                MessageType.image -> image
                MessageType.voice -> voice
                MessageType.video -> video
                MessageType.file -> file
                MessageType.thumb_image, MessageType.thumb_video -> thumbnail
                else -> null
            }
        }
    }
}
