/*
 * Holds one member's jid, role and contact number, and picks the name shown for them.
 * getDisplayName prefers the contact's name and falls back to the jid, so a member who is not in
 * the contacts still gets a label.
 */
package com.zalrebex.project.core.model.sms;

import com.zalrebex.project.core.model.contact.ContactNumber;

/** A member of a group chat: their jid, role and, when known, their contact number. */
public class GroupMember {
    private String memberJid;
    /**
     * New members start as MEMBER; Group.getActualMembers keeps every role except DELETED.
     */
    private MemberRole memberType = MemberRole.MEMBER;
    private ContactNumber contactNumber;

    public GroupMember() {
    }

    public GroupMember(String memberJid, MemberRole memberType) {
        this.memberJid = memberJid;
        this.memberType = memberType;
    }

    /** The contact's name for the member's number, else the jid. */
    public String getDisplayName() {
        // A missing or empty contact name falls through to the jid, which is null if it was never
        // set.
        if (contactNumber != null) {
            String name = contactNumber.getDisplayName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        return memberJid;
    }

    public String getMemberJid() {
        return memberJid;
    }

    public void setMemberJid(String memberJid) {
        this.memberJid = memberJid;
    }

    public MemberRole getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberRole memberType) {
        this.memberType = memberType;
    }

    public ContactNumber getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(ContactNumber contactNumber) {
        this.contactNumber = contactNumber;
    }
}
