package com.zalrebex.project.core.events

/** A registration event: its type, the signalling server's code and its phrase (the server's message). */
class RegistrationEventArgs(val eventType: RegistrationEventTypes, val sipCode: Short, val phrase: String?)
