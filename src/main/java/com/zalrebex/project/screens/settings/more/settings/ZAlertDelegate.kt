package com.zalrebex.project.screens.settings.more.settings

/** Hears which choice of a ZAlertScreen the user picked. */
interface ZAlertDelegate {
    fun onRadioButtonClick(index: Int)
}
