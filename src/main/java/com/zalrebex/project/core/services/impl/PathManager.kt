/*
 * Resolves the app's media root directory, derives fixed subdirectory paths from it, and maps
 * message keys or messages to on-disk file paths. Each getMessagePath overload ends in
 * getIPathByType, which picks one of eight IPath strategies by PathType, and that strategy builds
 * the actual path. A missing key, an unmatched type or a strategy returning null yields an empty
 * string rather than null.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Path.ContactAvatarPath
import com.zalrebex.project.core.utils.Path.FilePathImpl
import com.zalrebex.project.core.utils.Path.GifPathImpl
import com.zalrebex.project.core.utils.Path.GifTempPathImpl
import com.zalrebex.project.core.utils.Path.IPath
import com.zalrebex.project.core.utils.Path.ImagePathImpl
import com.zalrebex.project.core.utils.Path.PathType
import com.zalrebex.project.core.utils.Path.ThumbnailPathImpl
import com.zalrebex.project.core.utils.Path.VideoPathImpl
import com.zalrebex.project.core.utils.Path.VoicePathImpl

import java.io.File

object PathManager {
    private var zangiDir: String? = null
    /**
     * Computed once and cached in zangiDir. The external files directory named DIAL is preferred,
     * and the hard-coded fallback is used only when that call or its path is null, so the non-null
     * assertion below cannot fail.
     */
    val ZANGI_DIR: String
        get() {
            if (zangiDir == null) {
                val mediaDir = MainApplication.mainContext.getExternalFilesDir("DIAL")
                zangiDir = mediaDir?.path
                if (zangiDir == null) {
                    zangiDir = "/storage/emulated/0/Android/data/" + MainApplication.mainContext.packageName + "/files/dial"
                }
            }
            return this.zangiDir!!
        }
    /**
     * These initializers run once, when the object is first touched, and read ZANGI_DIR
     * immediately. MainApplication.mainContext must therefore be set before any PathManager
     * access. None of these directories is created here; they are only strings.
     */
    val TEMP_DIR: String = ZANGI_DIR + "/.temp/"
    val CACHE_DIR: String = ZANGI_DIR + "/.cache/"
    val INCOMING_DIR: String = ZANGI_DIR + "/DIAL Files/"
    val INCOMING_DIR_HIDDEN: String = ZANGI_DIR + "/.DIAL Files/"
    val STICKERS_DIR: String = ZANGI_DIR + "/.stickers/"
    val ANIMATIONS_DIR: String = ZANGI_DIR + "/.animations/"
    val RECORD_DIR: String = ZANGI_DIR + "/.audiorecord/"
    val LINK_IMAGE_DIR: String = ZANGI_DIR + "/.linktumb/"
    val PROFILE_IMAGE_DIR: String = ZANGI_DIR + "/.profilepicture/"
    val STICKERS_BACET_DIR: String = ZANGI_DIR + "/.stickers/"
    val GROUP_CHAT_DIR: String = ZANGI_DIR + "/.groupchat/"
    val IMAGES_DIR: String = ZANGI_DIR + "/.images/"
    val BACKGROUNDS_DIR: String = ZANGI_DIR + "/.images/.backgrounds/"
    val DARK_BACKGROUNDS_DIR: String = ZANGI_DIR + "/.images/.backgrounds/dark/"
    val STICK_DIR: String = ZANGI_DIR + "/.images/.stickers/"
    val THUMB_BACKGROUNDS_DIR: String = ZANGI_DIR + "/.images/.backgrounds/.thumbs/"
    /**
     * Nested inside THUMB_BACKGROUNDS_DIR, so it sits three hidden levels below the root.
     */
    val CUSTOM_THUMB_DIR: String = THUMB_BACKGROUNDS_DIR + ".custom/"

    private var filePath: IPath = FilePathImpl()
    private var voicePath: IPath = VoicePathImpl()
    private var imagePath: IPath = ImagePathImpl()
    private var videoPath: IPath = VideoPathImpl()
    private var gifPath: IPath = GifPathImpl()
    private var gifTempPath: IPath = GifTempPathImpl()
    private var thumnailPath: IPath = ThumbnailPathImpl()
    private var contactAvatarPath: IPath = ContactAvatarPath()

    /**
     * Unlike the fixed paths above, this path is rebuilt on every read, and the directory tree is
     * created if it does not exist yet.
     */
    val BIN: String
        get() {
            val path = "/$ZANGI_DIR/.bin/"
            val directory = File(path)
            if (!directory.exists()) {
                directory.mkdirs()
            }
            return path
        }

    fun getDocumentDirectoryPath(): String {
        return INCOMING_DIR
    }

    fun getPrivateDocumentDirectoryPath(): String {
        return INCOMING_DIR_HIDDEN
    }

    /**
     * A null type, or any PathType outside these eight, gives null, which every caller turns into
     * an empty path.
     */
    private fun getIPathByType(type: PathType?): IPath? {
        return when(type) {
            PathType.image -> imagePath
            PathType.voice -> voicePath
            PathType.file -> filePath
            PathType.gif -> gifPath
            PathType.gifTemp -> gifTempPath
            PathType.video -> videoPath
            PathType.thumbnail -> thumnailPath
            PathType.contactAvatar -> contactAvatarPath
            else -> null
        }
    }

    fun getMessagePath(key: String?, type: PathType): String {
        key?: return ""
        return getIPathByType(type)?.getMessagePathByKey(key) ?: ""
    }

    /**
     * Looks the message up by id in StorageService and resolves its path from the message's own
     * type, so the caller supplies no PathType.
     */
    fun getMessagePath(key: String?): String {
        key?: return ""
        return getMessagePath(StorageService.getMessageById(key))
    }

    fun getMessagePath(message: ZangiMessage?): String {
        val pathType = PathType.getPathTypeByMessage(message)
        return getIPathByType(pathType)?.getMessagePathByMessage(message) ?: ""
    }

}
