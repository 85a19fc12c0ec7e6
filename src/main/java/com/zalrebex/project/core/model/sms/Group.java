package com.zalrebex.project.core.model.sms;

import java.util.ArrayList;
import java.util.List;

/** A group chat: its id and name on the server, its members and the group call it may hold. */
public class Group {
    private String filedUid;
    private String filedName;
    private boolean deleted;
    private List<GroupMember> allMembers = new ArrayList<>();
    private GroupMember me;
    private GroupConfiguration configuration = new GroupConfiguration();
    private String groupCallId;
    private long recentId;

    /** A new list of the members who have not left or been removed. */
    public List<GroupMember> getActualMembers() {
        List<GroupMember> members = new ArrayList<>();
        for (GroupMember member : allMembers) {
            if (member.getMemberType() != MemberRole.DELETED) {
                members.add(member);
            }
        }
        return members;
    }

    /** Every member the group has had, including DELETED ones. */
    public List<GroupMember> getAllMembers() {
        return allMembers;
    }

    public void setAllMembers(List<GroupMember> allMembers) {
        this.allMembers = allMembers;
    }

    public String getFiledUid() {
        return filedUid;
    }

    public void setFiledUid(String filedUid) {
        this.filedUid = filedUid;
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /** The user's own membership. */
    public GroupMember getMe() {
        return me;
    }

    public void setMe(GroupMember me) {
        this.me = me;
    }

    public GroupConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(GroupConfiguration configuration) {
        this.configuration = configuration;
    }

    public String getGroupCallId() {
        return groupCallId;
    }

    public void setGroupCallId(String groupCallId) {
        this.groupCallId = groupCallId;
    }

    /** The id of the call-history entry of the group's call. */
    public long getRecentId() {
        return recentId;
    }

    public void setRecentId(long recentId) {
        this.recentId = recentId;
    }
}
