package com.zalrebex.project.core.managers

/**
 * Stand-in for the bridge that hands the native engine the app's request service at registration
 * (the engine asks the app's server through it). This build's engine stand-in
 * (core/wrapper/ProjectWrapperHolder) makes no requests of its own, so there is nothing to hand.
 */
object RequestServiceNativeController {
    fun register() {
    }
}
