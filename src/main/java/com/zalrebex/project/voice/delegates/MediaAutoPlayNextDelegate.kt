package com.zalrebex.project.voice.delegates

/** A chat screen or voice row that follows the shared voice player (MediaAutoPlayNextManager). */
interface MediaAutoPlayNextDelegate
