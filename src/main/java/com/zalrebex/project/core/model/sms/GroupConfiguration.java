package com.zalrebex.project.core.model.sms;

/** A group's settings; for now who is admin. */
public class GroupConfiguration {
    private AdminState adminState = AdminState.NONE;

    public AdminState getAdminState() {
        return adminState;
    }

    public void setAdminState(AdminState adminState) {
        this.adminState = adminState;
    }
}
