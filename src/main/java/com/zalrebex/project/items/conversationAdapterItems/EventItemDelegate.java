package com.zalrebex.project.items.conversationAdapterItems;

import com.zalrebex.project.core.model.sms.ZangiMessage;

/** Hears a tap on an event line (a group change, a deleted message, a pin). */
public interface EventItemDelegate {
    void eventItemClicked(ZangiMessage event);
}
