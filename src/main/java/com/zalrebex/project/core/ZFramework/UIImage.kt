package com.zalrebex.project.core.ZFramework

/** An image from the app's drawables, given by its resource id. */
class UIImage(val resId: Int)
