package com.zalrebex.project.core.utils.Path

import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager

/** Where the file of one kind of message is kept. */
interface IPath {
    fun getMessagePathByKey(key: String): String
    fun getMessagePathByMessage(message: ZangiMessage?): String
}

/** A kind of file kept as <folder><key><extension>, the key being the message id. */
abstract class MessageDirPath(private val folder: () -> String, private val extension: String) : IPath {
    override fun getMessagePathByKey(key: String): String = folder() + key + extension

    override fun getMessagePathByMessage(message: ZangiMessage?): String = message?.msgId?.let { getMessagePathByKey(it) } ?: ""
}

class ImagePathImpl : MessageDirPath({ PathManager.INCOMING_DIR_HIDDEN }, ".jpg")
class VideoPathImpl : MessageDirPath({ PathManager.INCOMING_DIR_HIDDEN }, ".mp4")
/** Voice files: the players add ".m4a" themselves. */
class VoicePathImpl : MessageDirPath({ PathManager.RECORD_DIR }, "")
class GifPathImpl : MessageDirPath({ PathManager.IMAGES_DIR }, ".gif")
class GifTempPathImpl : MessageDirPath({ PathManager.TEMP_DIR }, ".gif")
class ThumbnailPathImpl : MessageDirPath({ PathManager.INCOMING_DIR_HIDDEN + ".thumbs/" }, ".jpg")
class ContactAvatarPath : MessageDirPath({ PathManager.PROFILE_IMAGE_DIR + "Contacts/" }, "/avatar.png")

/** Documents keep their own name and extension (ZangiFileInfo's), in the visible folder. */
class FilePathImpl : MessageDirPath({ PathManager.INCOMING_DIR }, "") {
    override fun getMessagePathByMessage(message: ZangiMessage?): String {
        message ?: return ""
        val type = message.zangiFileInfo?.fileType?.takeIf { it.isNotEmpty() }
        return PathManager.INCOMING_DIR + (message.fileName?.let { if (type == null) it else "$it.$type" } ?: message.msgId ?: return "")
    }
}
