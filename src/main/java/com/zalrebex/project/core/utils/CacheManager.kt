package com.zalrebex.project.core.utils

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.LruCache
import com.zalrebex.project.MainApplication

/**
 * The in-memory cache of decoded images (avatars, previews) by key. It holds up to an eighth of
 * the app's memory; past that the least recently used images are dropped.
 */
object CacheManager {
    private val memoryCache = object : LruCache<String, BitmapDrawable>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: BitmapDrawable): Int = (value.bitmap?.byteCount ?: 0) / 1024 + 1
    }

    /** Caches bitmap under key; a null bitmap is not cached. */
    fun addBitmap(key: String, bitmap: Bitmap?) {
        bitmap ?: return
        memoryCache.put(key, BitmapDrawable(MainApplication.mainContext.resources, bitmap))
    }

    fun getBitmap(key: String): Bitmap? = memoryCache.get(key)?.bitmap

    fun getBitmapFromMemCache(key: String?): BitmapDrawable? = key?.let { memoryCache.get(it) }

    fun removeFromCache(key: String?) {
        key ?: return
        memoryCache.remove(key)
    }

    fun removeAllCache() {
        memoryCache.evictAll()
    }
}
