package com.zalrebex.project.core.model.sms

/** Live locations shared for a while: those whose time is up stop. This build shares no live location, so none runs out. */
object LiveDuration {
    fun checkLiveDurationTimes() {
    }
}
