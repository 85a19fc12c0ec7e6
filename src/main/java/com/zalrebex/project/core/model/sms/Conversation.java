package com.zalrebex.project.core.model.sms;

import com.zalrebex.project.core.enums.ObjTypesEnum;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.utils.ObjectType;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat in the chat list: a personal chat with one number, or a group. Holds what the list and
 * the chat screen show: name, last message, draft, pin, visibility and the group with its members.
 */
public class Conversation implements ObjectType {
    private String conversationJid;
    private String conversationId;
    private String name;
    private String displayNumber;
    private String displayEmail;
    private String e164number;
    private boolean group;
    private Group groupInfo;
    private boolean personal;
    private boolean kicked;
    private boolean systemMessage;
    private boolean fromServer;
    private boolean complete;
    private boolean pinned;
    private long pinnedDate;
    private long lastUpdateDate;
    private int visibilityStatus;
    private ZangiMessage zangiMessages;
    private String lastMessage;
    private String lastReactionId;
    private String incompleteText;
    private ContactNumber contactNumber;
    private String backgroundPath;
    private String callId;
    private List<ZangiMessage> pinnedMessagesList = new ArrayList<>();

    @Override
    public ObjTypesEnum getType() {
        return ObjTypesEnum.CHAT_CONTACTS;
    }

    /** A group the user is still in: not kicked out and not deleted. */
    public boolean isActive() {
        return !kicked && (groupInfo == null || !groupInfo.isDeleted());
    }

    /** The user's own membership in the group, or null for a personal chat. */
    public GroupMember getMe() {
        return groupInfo == null ? null : groupInfo.getMe();
    }

    /** The group's owner among its members, or null. */
    public GroupMember getOwner() {
        if (groupInfo == null) {
            return null;
        }
        for (GroupMember member : groupInfo.getAllMembers()) {
            if (member.getMemberType() == MemberRole.OWNER) {
                return member;
            }
        }
        return null;
    }

    /** The role of the member with this jid, or null when no member has it. */
    public MemberRole getMemberType(String memberJid) {
        if (groupInfo == null || memberJid == null) {
            return null;
        }
        for (GroupMember member : groupInfo.getAllMembers()) {
            if (memberJid.equals(member.getMemberJid())) {
                return member.getMemberType();
            }
        }
        return null;
    }

    /** Whether all group members are admins, as the group's configuration says. */
    public AdminState getAdminState() {
        if (groupInfo == null || groupInfo.getConfiguration() == null) {
            return null;
        }
        return groupInfo.getConfiguration().getAdminState();
    }

    /** Every member of the group, or an empty list for a personal chat. */
    public List<GroupMember> getMembers() {
        return groupInfo == null ? new ArrayList<>() : groupInfo.getAllMembers();
    }

    /** Whether a group call is going on in this chat. */
    public boolean hasConferenceCall() {
        return callId != null && !callId.isEmpty();
    }

    public String getConversationJid() {
        return conversationJid;
    }

    public void setConversationJid(String conversationJid) {
        this.conversationJid = conversationJid;
    }

    /** The chat's id on the server: the group's id for a group, else the jid. */
    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }

    public String getE164number() {
        return e164number;
    }

    public void setE164number(String e164number) {
        this.e164number = e164number;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public Group getGroup() {
        return groupInfo;
    }

    public void setGroup(Group group) {
        this.groupInfo = group;
    }

    /** The user's chat with their own number. */
    public boolean isPersonal() {
        return personal;
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }

    public boolean isKicked() {
        return kicked;
    }

    public void setKicked(boolean kicked) {
        this.kicked = kicked;
    }

    public boolean isSystemMessage() {
        return systemMessage;
    }

    public void setSystemMessage(boolean systemMessage) {
        this.systemMessage = systemMessage;
    }

    /** A chat of the app's own system messages, which come from the server (its messages take no taps). */
    public boolean isFromServer() {
        return fromServer;
    }

    public void setFromServer(boolean fromServer) {
        this.fromServer = fromServer;
    }

    /** Whether the chat is loaded in full for opening. */
    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public long getPinnedDate() {
        return pinnedDate;
    }

    public void setPinnedDate(long pinnedDate) {
        this.pinnedDate = pinnedDate;
    }

    public long getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(long lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    /** 0 shown, 1 hidden behind the passcode. */
    public int getVisibilityStatus() {
        return visibilityStatus;
    }

    public void setVisibilityStatus(int visibilityStatus) {
        this.visibilityStatus = visibilityStatus;
    }

    /** The last message of the chat, or null when it has none. */
    public ZangiMessage getZangiMessages() {
        return zangiMessages;
    }

    public void setZangiMessages(ZangiMessage zangiMessages) {
        this.zangiMessages = zangiMessages;
    }

    /** The text shown under the chat's name. */
    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastReactionId() {
        return lastReactionId;
    }

    public void setLastReactionId(String lastReactionId) {
        this.lastReactionId = lastReactionId;
    }

    /** The unsent draft. */
    public String getIncompleteText() {
        return incompleteText;
    }

    public void setIncompleteText(String incompleteText) {
        this.incompleteText = incompleteText;
    }

    public ContactNumber getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(ContactNumber contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    /** The id of the group call going on in the chat, or null. */
    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    /** The chat's pinned messages in pin order, the newest last. */
    public List<ZangiMessage> getPinnedMessagesList() {
        return pinnedMessagesList;
    }

    public void setPinnedMessagesList(List<ZangiMessage> pinnedMessagesList) {
        this.pinnedMessagesList = pinnedMessagesList;
    }
}
