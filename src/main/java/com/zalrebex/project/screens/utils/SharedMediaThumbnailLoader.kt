package com.zalrebex.project.screens.utils

/** The shared-media grid's thumbnail loader; its thumbnails are loaded through Glide. */
class SharedMediaThumbnailLoader
