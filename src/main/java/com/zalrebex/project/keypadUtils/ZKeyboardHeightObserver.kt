package com.zalrebex.project.keypadUtils

/** Hears the on-screen keyboard's height change (0 when it closes) and the screen orientation. */
interface ZKeyboardHeightObserver {
    fun onKeyboardHeightChanged(height: Int, orientation: Int)
}
