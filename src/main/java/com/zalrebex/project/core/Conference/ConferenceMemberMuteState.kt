package com.zalrebex.project.core.Conference

/** Whether a group call's member has the microphone off. */
enum class ConferenceMemberMuteState {
    memberMute,
    memberUnmute
}
