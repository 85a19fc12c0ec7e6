package com.zalrebex.project.utils

import com.zalrebex.project.core.utils.CacheManager

/** The app's image loader, over the image cache. */
object EsyLoader {

    /** Forgets the image loaded for key (a number or an id), so the next load reads it again. */
    fun removeFromCache(key: String) {
        CacheManager.removeFromCache(key)
    }
}
