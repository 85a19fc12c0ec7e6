package com.zalrebex.project.core.utils

import java.security.MessageDigest

/** String helpers. */
object ZangiStringUtils {

    /** The MD5 digest of text's UTF-8 bytes as 32 lower-case hex digits; null counts as "". */
    @JvmStatic
    fun getMD5(text: String?): String =
        MessageDigest.getInstance("MD5").digest((text ?: "").toByteArray()).joinToString("") { "%02x".format(it) }

    @JvmStatic
    fun isNullOrEmpty(text: String?): Boolean = text.isNullOrEmpty()
}
