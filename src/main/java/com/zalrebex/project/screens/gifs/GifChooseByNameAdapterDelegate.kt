package com.zalrebex.project.screens.gifs

/** Told which name chip the user chose. */
interface GifChooseByNameAdapterDelegate {
    fun onGifChooseNameItemClick(model: GifChooseByNameModel)
}
