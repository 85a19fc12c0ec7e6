package com.zalrebex.project.core.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.contactutils.ContactList
import java.io.File
import kotlin.math.abs

/**
 * A contact's, user's or group's picture by its key (contact identifier, number or chat id): the
 * phone-book photo, else the profile photo kept on the device, else the name's first letter on a
 * coloured disc, else the default image. Pictures are cached by key and size.
 */
class AvatarImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private var defaultImageResId = 0
    private var currentKey: String? = null
    /** The size pictures are loaded in before the view has its own width. */
    private var sizeType = AvatarSizeType.MIDDLE

    fun setAvatarSizeType(type: AvatarSizeType) {
        sizeType = type
    }

    /** Shows bitmap in place of a loaded picture. */
    fun setBitmapToView(bitmap: Bitmap?) {
        currentKey = null
        setImageBitmap(bitmap)
    }

    fun setDefaultImageResId(resId: Int) {
        defaultImageResId = resId
        if (currentKey == null) {
            setImageResource(resId)
        }
    }

    /** Shows the key's picture cut to a circle. */
    @JvmOverloads
    fun loadAvatar(key: String?, isGroup: Boolean = false) = load(key, isGroup, true)

    /** Shows the key's picture as it is, uncropped. */
    @JvmOverloads
    fun loadAvatarNotCropped(key: String?, isGroup: Boolean = false) = load(key, isGroup, false)

    private fun load(key: String?, isGroup: Boolean, cropped: Boolean) {
        currentKey = key
        if (key.isNullOrEmpty()) {
            showDefault()
            return
        }
        val size = if (width > 0) width else AvatarManager.getAvatarSize(sizeType)
        val cacheKey = "$key$size" + if (cropped) "" else "_full"
        CacheManager.getBitmap(cacheKey)?.let {
            setImageBitmap(it)
            return
        }
        showDefault()
        asyncThreadNormal {
            val picture = findPicture(key, isGroup, size)
            val shown = if (cropped) ZangiFileUtils.CircleBitmap(picture, 0) else picture
            mainThread {
                if (currentKey == key && shown != null) {
                    CacheManager.addBitmap(cacheKey, shown)
                    setImageBitmap(shown)
                }
            }
        }
    }

    private fun showDefault() {
        if (defaultImageResId != 0) setImageResource(defaultImageResId) else setImageDrawable(null)
    }

    private fun findPicture(key: String, isGroup: Boolean, size: Int): Bitmap? {
        if (!isGroup) {
            val contact = StorageService.getContactByIdentifire(key) ?: ContactList.getContactByFullNumberOrEmail(key, null)
            contact?.getAvatar(size)?.let { return it }
            val photo = File(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(key))
            if (photo.exists()) {
                BitmapFactory.decodeFile(photo.absolutePath)?.let { return Bitmap.createScaledBitmap(it, size, size, true) }
            }
            val name = contact?.name ?: ZangiProfileServiceImpl.getInstance().getUserProfile(key)?.displayName
            if (!name.isNullOrBlank()) {
                return getLetterBitmap(context, name, size)
            }
        }
        return null
    }

    companion object {
        /** The first letter of displayName, white on a disc whose colour comes from the name. */
        @JvmStatic
        @JvmOverloads
        fun getLetterBitmap(context: Context, displayName: String?, size: Int = AvatarManager.getAvatarSize(AvatarSizeType.BIG)): Bitmap? {
            val letter = displayName?.trim()?.firstOrNull()?.uppercaseChar() ?: return null
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val disc = Paint(Paint.ANTI_ALIAS_FLAG)
            disc.color = Color.HSVToColor(floatArrayOf(abs(displayName.hashCode() % 360).toFloat(), 0.5f, 0.8f))
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, disc)
            val text = Paint(Paint.ANTI_ALIAS_FLAG)
            text.color = Color.WHITE
            text.textSize = size / 2f
            text.textAlign = Paint.Align.CENTER
            canvas.drawText(letter.toString(), size / 2f, size / 2f - (text.descent() + text.ascent()) / 2, text)
            return bitmap
        }
    }
}
