package com.zalrebex.project.core.fileWorker;

/** How far an outgoing message has got: stored, sent, delivered, seen. Values only grow. */
public enum MessageStatus {
    pending(0),
    sent(1),
    delivery(2),
    seen(3);

    private final int value;

    MessageStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The status stored as value, or pending for an unknown value. */
    public static MessageStatus fromValue(int value) {
        for (MessageStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return pending;
    }
}
