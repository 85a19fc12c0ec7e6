package com.zalrebex.project.core.wrapper

/**
 * Stand-in for the app's native call and messaging engine, which is not part of this build: it
 * takes what the app hands it and has no configuration to give back.
 */
object ProjectWrapperHolder {

    /** The app reports a network change or a changed low-data setting (a NetUtils.NetworkType value). */
    fun onNetChange(netType: Int) {
    }

    /** The engine's configured address of the given UrlConfigType (ordinal): none without the engine. */
    fun getUrlByType(type: Int): String = ""
}
