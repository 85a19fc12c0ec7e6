package com.zalrebex.project.screens.gifs

/** One name chip of the GIF panel: the name searched for and whether it is the chosen one. */
class GifChooseByNameModel(val name: String) {
    var isItemSelected = false
}
