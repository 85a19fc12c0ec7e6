/*
 * Mutable holder for one detected link's preview data and state; isInProgress is an AtomicBoolean
 * so threads can test-and-set it atomically, and completition takes the item itself.
 */
package com.zalrebex.project.utils

import android.graphics.Bitmap
import java.util.concurrent.atomic.AtomicBoolean

class UrlDetectItem (
    var image: Bitmap? = null,
    var url: String? = null,
    var desctiprion: String? = null,
    var title: String? = null,
    var cannonicalUrl: String? = null,
    var isVideoUrl: Boolean = false,
    var isYoutubeVideoUrl: Boolean = false,
    var spans: Any? = null,
    var error: String? = null,
    var isLink: Boolean = true,
    var isInProgress: AtomicBoolean = AtomicBoolean(false),
    var key: String? = null,
    var completition: ((item: UrlDetectItem) -> Unit)? = null
)
