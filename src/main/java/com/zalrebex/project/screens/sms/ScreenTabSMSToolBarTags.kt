package com.zalrebex.project.screens.sms

/**
 * The chats tab's selection bar buttons, by the id ScreenTabSMS.buttonsClick takes (0 clear, 1 and
 * 2 mute, 3 and 4 pin, 5 delete, 6 more). The PIN key shows the unpin icon when a selected chat is
 * pinned and then unpins (4); UNPIN shows the pin icon and pins (3). MUTE and UNMUTE both open the
 * mute dialog.
 */
enum class ScreenTabSMSToolBarTags(private val value: Int) {
    MUTE_MESSAGE_BUTTON(1),
    UNMUTE_MESSAGE_BUTTON(2),
    UNPIN_MESSAGE_BUTTON(3),
    PIN_MESSAGE_BUTTON(4),
    DELETE_MESSAGE_BUTTON(5),
    MENU_MESSAGE_BUTTON(6);

    fun getValue(): Int = value
}
