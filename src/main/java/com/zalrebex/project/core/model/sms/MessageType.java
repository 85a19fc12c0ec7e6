package com.zalrebex.project.core.model.sms;

/**
 * The kind of a chat message. The group events from group_create to kick have consecutive values:
 * the conversation list tests that range.
 */
public enum MessageType {
    text(0),
    image(1),
    video(2),
    voice(3),
    file(4),
    sticker(5),
    location(6),
    thumb_image(7),
    thumb_video(8),
    system(9),
    unread(10),
    premium_gift(11),
    group_create(20),
    join(21),
    leave(22),
    changename(23),
    change_avatar(24),
    kick(25),
    delete(30),
    group_delete(31),
    pin(32),
    premium_gift_event(33);

    private final int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type stored as value, or text for an unknown value. */
    public static MessageType fromValue(int value) {
        for (MessageType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return text;
    }
}
