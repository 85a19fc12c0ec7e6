package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.core.model.sms.MemberRole

/**
 * A row of the room-members screen: a member (user) with its role, number, name and the date text
 * (creator, you), and its admin switch's state. The all-admins row has role DELETED and comes first.
 */
class RoomMembersItemInfo(
    val user: Any,
    val role: MemberRole,
    val number: String,
    val name: String?,
    val date: String,
    var isChecked: Boolean,
    var isLoading: Boolean,
    var isEnabled: Boolean,
) : Comparable<RoomMembersItemInfo> {
    private val rank get() = if (role == MemberRole.DELETED) -1 else role.ordinal

    /** Owner, admins, then members, each by name. */
    override fun compareTo(other: RoomMembersItemInfo): Int =
        compareValuesBy(this, other, { it.rank }, { it.name?.lowercase() }, { it.number })
}
