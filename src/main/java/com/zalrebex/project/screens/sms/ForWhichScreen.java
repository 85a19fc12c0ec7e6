/*
 * Enumerates two screen kinds, an SMS tab and a forward screen, with no further state.
 */
package com.zalrebex.project.screens.sms;

public enum ForWhichScreen {
    SMS_TAB,
    FORWARD_SCREEN;
}
