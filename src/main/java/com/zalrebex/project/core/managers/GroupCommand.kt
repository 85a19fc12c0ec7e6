package com.zalrebex.project.core.managers

/** A request about a group chat (room) sent to the server. */
enum class GroupCommand {
    /** A member's role (admin or member). */
    changeRole,
    /** Whether all members are admins. */
    changeRoleAll,
    /** A member is added. */
    addMember,
    /** The group is deleted. */
    delete
}
