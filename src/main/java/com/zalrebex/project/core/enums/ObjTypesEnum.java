package com.zalrebex.project.core.enums;

import com.zalrebex.project.core.utils.ObjectType;

/**
 * The kinds of rows in the chat list and its search. A title value is itself a list item, the
 * section title above the items of its kind.
 */
public enum ObjTypesEnum implements ObjectType {
    TITLE_CHAT_CONTACTS,
    CHAT_CONTACTS,
    TITLE_OTHER_CONTACTS,
    ZANGI_CONTACT,
    TITLE_MESSAGES,
    ZANGI_MESSAGE,
    DOCUMENT_TITLE,
    AUDIO_TITLE,
    UNREAD_TITLE,
    PHOTOS_TITLE,
    VIDEOS_TITLE,
    GIF_TITLE,
    LINK_TITLE,
    LIST_HEADER;

    /** The position of the value, used as the adapter's view type. */
    public int getOrdinal() {
        return ordinal();
    }

    @Override
    public ObjTypesEnum getType() {
        return this;
    }
}
