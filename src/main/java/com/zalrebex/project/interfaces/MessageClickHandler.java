package com.zalrebex.project.interfaces;

import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.screens.sms.ZConversationOptionsMenuModel;

import java.util.List;

/** Shows a message's options menu: its rows, at the message's place on the screen (x, y). */
public interface MessageClickHandler {
    void onMessageClick(List<ZConversationOptionsMenuModel> list, ZangiMessage message, int[] xy, Contact contact, ContactNumber number);
}
