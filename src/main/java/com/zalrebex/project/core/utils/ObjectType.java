package com.zalrebex.project.core.utils;

import com.zalrebex.project.core.enums.ObjTypesEnum;

/**
 * An item of a mixed list (chats, contacts, messages, section titles): its kind decides the row.
 */
public interface ObjectType {
    ObjTypesEnum getType();
}
