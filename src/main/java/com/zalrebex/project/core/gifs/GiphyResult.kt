package com.zalrebex.project.core.gifs

/** A GIF of the GIF search: its id and the address of its animation. */
class GiphyResult(var id: String? = null, var urlGif: String? = null)
