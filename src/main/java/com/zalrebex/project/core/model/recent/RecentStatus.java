package com.zalrebex.project.core.model.recent;

/** How a call in the history went; id is the value stored for it. */
public enum RecentStatus {
    INCOMING(0),
    OUTGOING(1),
    MISSED(2),
    CALL_OUT(3),
    GROUP_INCOMING(4),
    GROUP_OUTGOING(5),
    MISSED_GROUP_CALL(6);

    private final int id;

    RecentStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The status stored as id, or null for an unknown id. */
    public static RecentStatus fromId(int id) {
        for (RecentStatus status : values()) {
            if (status.id == id) {
                return status;
            }
        }
        return null;
    }
}
