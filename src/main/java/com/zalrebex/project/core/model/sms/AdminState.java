package com.zalrebex.project.core.model.sms;

/** Whether every member of a group is an admin (ALL_ADMIN) or only the chosen ones (NONE). */
public enum AdminState {
    NONE,
    ALL_ADMIN
}
