package com.zalrebex.project.screens.sms

import com.zalrebex.project.screens.ExtendedBar

/** The chats tab's host: it shows the selection bar (in place of the toolbar) once a row is long-pressed. */
interface ScreenTabSMSDelegate {
    fun onItemLongClicked(extendedBar: ExtendedBar?)
}
