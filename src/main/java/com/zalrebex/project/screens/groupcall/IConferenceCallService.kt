package com.zalrebex.project.screens.groupcall

/** The group call's screen, which the members' strip belongs to. */
interface IConferenceCallService
