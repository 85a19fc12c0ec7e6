/*
 * Maps avatar size types to pixel sizes, letter text sizes and per-size PNG paths under a key's
 * folder, and deletes a key's stored and cached avatars. The pixel sizes are converted from dp
 * once, when the object is first used. Removal deletes the files first and then evicts the cache
 * entries, on the IO dispatcher. The public remove helpers launch that in GlobalScope for a raw
 * key, for a number plus its matched contact, or for a contact number plus every contact it lists.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AvatarManager {

    /**
     * These dp conversions read MainApplication.mainContext during object initialization, so that
     * context must be usable before any member of this object is touched.
     */
    val CONTACT_AVATAR_SIZE_GIFT_PREMIUM_LARGE = ZangiFileUtils.dpToPx(72, MainApplication.mainContext)
    val CONTACT_AVATAR_SIZE_REACTION_SMALL = ZangiFileUtils.dpToPx(24, MainApplication.mainContext)
    val CONTACT_AVATAR_SIZE_CHAT_MENU_BIG = ZangiFileUtils.dpToPx(252, MainApplication.mainContext)
    val CONTACT_AVATAR_SIZE_SMALL = ZangiFileUtils.dpToPx(40, MainApplication.mainContext)
    val CONTACT_AVATAR_SIZE_MIDDLE = ZangiFileUtils.dpToPx(50, MainApplication.mainContext)
    val CONTACT_AVATAR_SIZE_BIG = ZangiFileUtils.dpToPx(57, MainApplication.mainContext)

    val CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE =
        ZangiFileUtils.dpToPx(14, MainApplication.mainContext)
    val CONTACT_LETTER_TEXT_BIG =
        ZangiFileUtils.dpToPx(19, MainApplication.mainContext)
    /**
     * Half of the 252 dp chat-menu avatar, used as that size type's letter text size.
     */
    val CONTACT_AVATAR_SIZE_CHAT_MENU_LETTER_TEXT_BIG =
        CONTACT_AVATAR_SIZE_CHAT_MENU_BIG / 2

    fun getAvatarExtansionName(sizeType: AvatarSizeType): String {
        return when (sizeType) {
            AvatarSizeType.SMALL -> "avatar_small"
            AvatarSizeType.MIDDLE -> "avatar_middle"
            // BIG and CONFERENCE share one file name, so both size types read and write the same
            // file.
            AvatarSizeType.BIG, AvatarSizeType.CONFERENCE -> "avatar_big"
            AvatarSizeType.CHAT_MENU_BIG -> "chat_menu_big"
            AvatarSizeType.REACTION_SMALL -> "avatar_reaction_small"
        }
    }

    fun getAvatarSize(sizeType: AvatarSizeType): Int {
        return when (sizeType) {
            AvatarSizeType.SMALL -> CONTACT_AVATAR_SIZE_SMALL
            AvatarSizeType.MIDDLE -> CONTACT_AVATAR_SIZE_MIDDLE
            AvatarSizeType.CONFERENCE -> CONTACT_AVATAR_SIZE_BIG
            AvatarSizeType.BIG -> CONTACT_AVATAR_SIZE_BIG
            AvatarSizeType.CHAT_MENU_BIG -> CONTACT_AVATAR_SIZE_CHAT_MENU_BIG
            AvatarSizeType.REACTION_SMALL -> CONTACT_AVATAR_SIZE_REACTION_SMALL
        }
    }

    fun getContactsAvatarDir(key: String, sizeType: AvatarSizeType): String {
        // For key "abc" and SMALL this yields PROFILE_IMAGE_DIR + "Contacts/abc/avatar_small.png".
        return PathManager.PROFILE_IMAGE_DIR + "Contacts/" + key + "/" + getAvatarExtansionName(sizeType) + ".png"
    }

    fun getLetterSize(sizeType: AvatarSizeType): Int {
        return when (sizeType) {
            AvatarSizeType.SMALL -> CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE
            AvatarSizeType.MIDDLE -> CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE
            AvatarSizeType.CONFERENCE -> CONTACT_LETTER_TEXT_BIG
            AvatarSizeType.BIG -> CONTACT_LETTER_TEXT_BIG
            AvatarSizeType.CHAT_MENU_BIG -> CONTACT_AVATAR_SIZE_CHAT_MENU_LETTER_TEXT_BIG
            AvatarSizeType.REACTION_SMALL -> CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE
        }
    }

    /**
     * A null key returns without switching dispatcher. Files are deleted before the cache entries
     * are evicted.
     */
    suspend fun removeAvatarAsync(key: String?) {
        key ?: return
        withContext(Dispatchers.IO) {
            removeAvatarFromStorage(key)
            removeAvatarFromCacheManager(key)
        }
    }

    fun removeAvatarFromCacheManager(key: String?) {
        key ?: return
        // Cache keys are the key followed by the pixel size, so the five entries cover every size
        // type because CONFERENCE shares BIG's size. If dpToPx scales 40 dp by density 3, key
        // "abc" gives "abc120".
        CacheManager.removeFromCache("$key${getAvatarSize(AvatarSizeType.SMALL)}")
        CacheManager.removeFromCache("$key${getAvatarSize(AvatarSizeType.BIG)}")
        CacheManager.removeFromCache("$key${getAvatarSize(AvatarSizeType.MIDDLE)}")
        CacheManager.removeFromCache("$key${getAvatarSize(AvatarSizeType.CHAT_MENU_BIG)}")
        CacheManager.removeFromCache("$key${getAvatarSize(AvatarSizeType.REACTION_SMALL)}")
    }

    fun removeAvatarFromStorage(key: String?) {
        key ?: return
        // The Boolean from delete is ignored, so a missing file is skipped without error.
        File(getContactsAvatarDir(key, AvatarSizeType.BIG)).delete()
        File(getContactsAvatarDir(key, AvatarSizeType.MIDDLE)).delete()
        File(getContactsAvatarDir(key, AvatarSizeType.SMALL)).delete()
        File(getContactsAvatarDir(key, AvatarSizeType.CHAT_MENU_BIG)).delete()
        File(getContactsAvatarDir(key, AvatarSizeType.REACTION_SMALL)).delete()
    }

    fun removeContactAvatarForRecalculate(key: String?) {
        key ?: return
        // Fire-and-forget: the caller does not wait, so the avatar may still exist right after
        // this returns.
        GlobalScope.launch {
            removeAvatarAsync(key)
        }
    }

    fun removeProfileImageCache(number: String?, email: String? = null) {
        number ?: return
        GlobalScope.launch {
            removeAvatarAsync(number)
            // Avatars may also be keyed by the matched contact's identifire, so those are cleared
            // too.
            ContactList.getContactByFullNumberOrEmail(number, email)?.let { contact ->
                removeAvatarAsync(contact.identifire)
            }
        }
    }

    fun removeProfileImageCacheByContactNumber(contactNumber: ContactNumber?) {
        contactNumber ?: return
        GlobalScope.launch {
            removeAvatarAsync(contactNumber.fullNumber)
            // Each contact linked to this number may hold its own avatar under its identifire.
            contactNumber.contacts.forEach { contact ->
                removeAvatarAsync(contact.identifire)
            }
        }
    }
}
