package com.zalrebex.project.interfaces

import android.graphics.Bitmap

/** The end of loading a chat wallpaper from its file. */
interface BackgroundLoadCallBack {
    fun onError()

    fun onLoadComplite(bitmap: Bitmap?)
}
