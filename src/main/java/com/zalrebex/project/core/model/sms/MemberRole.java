package com.zalrebex.project.core.model.sms;

/** A group member's role; DELETED marks a member who has left or was removed. */
public enum MemberRole {
    OWNER,
    ADMIN,
    MEMBER,
    DELETED
}
