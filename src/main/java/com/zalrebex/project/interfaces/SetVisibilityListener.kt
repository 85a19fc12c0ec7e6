package com.zalrebex.project.interfaces

/** The home screen's toolbar, as a tab asks for it while rows are selected. */
interface SetVisibilityListener {
    fun setVisibilityMenu(visible: Boolean = true)
    fun setVisibilityToolbar()
}
