/*
 * Orders group members by whether their full number is the app user's.
 */
package com.zalrebex.project.screens.groupcall

import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.utils.AppUserManager

internal class UserFirstMemberComparator : Comparator<GroupMember> {

    override fun compare(member1: GroupMember, member2: GroupMember): Int {
        val user = AppUserManager
        // Booleans order false before true, so a member matching userNumber sorts after the other
        // members in an ascending sort.
        return compareValues(member1.contactNumber?.fullNumber == user.userNumber, member2.contactNumber?.fullNumber == user.userNumber)
    }
}
