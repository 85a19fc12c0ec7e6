package com.zalrebex.project.core.model.sms;

/** Whether a message is kept out of the chat view. */
public enum MessageHiddenType {
    no,
    yes
}
