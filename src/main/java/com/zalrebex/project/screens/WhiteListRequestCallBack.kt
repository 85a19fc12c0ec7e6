package com.zalrebex.project.screens

/** Told when the battery-optimisation question (BaseScreen.showWhiteListPopUpIfNeeded) is done with. */
fun interface WhiteListRequestCallBack {
    fun requestDone()
}
