package com.zalrebex.project.items.conversationAdapterItems

/** Hears that a file bubble's preview (FileItemPreviewImage) is loaded, or failed. */
interface FileItemPreviewImageLoader {
    fun onImageLoaded()
}
