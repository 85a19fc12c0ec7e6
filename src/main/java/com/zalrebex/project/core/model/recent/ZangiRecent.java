/*
 * Holds one call-history entry as plain fields with getters and setters, with no logic or checks
 * of its own. ZangiRecentGroup gathers these entries into rows and reads the first entry's callId,
 * group, conferenceCall, displayNumber and e164Number to describe and match the whole row.
 */
package com.zalrebex.project.core.model.recent;

import com.zalrebex.project.core.model.sms.Group;

/** One call in the call history: who, when, how it went, and what it cost. */
public class ZangiRecent {
    /**
     * The entry's numeric id, separate from the string callId below.
     */
    private long id;
    private String callId;
    private String aliasNumber;
    private String displayNumber;
    private String e164Number;
    private String email;
    private long startTime;
    private long endTime;
    /**
     * RecentStatus.fromId gives null for an unknown stored id, so status can be null when it is
     * filled that way.
     */
    private RecentStatus status;
    private long callTrafficBytes;
    /**
     * Currency and amount are kept as text, exactly as set; nothing here parses or checks them.
     */
    private String balanceCurrency;
    private String balanceAmount;
    private int networkId;
    private String networkCallName;
    private boolean backTermination;
    /**
     * Decides how ZangiRecentGroup matches rows: true uses displayNumber, which holds the group's
     * id; false uses e164Number.
     */
    private boolean conferenceCall;
    private String groupFiledUid;
    /**
     * ZangiRecentGroup.getGroup returns this field from the row's first call only, so a group set
     * on later calls of the same row is not shown there.
     */
    private Group group;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getAliasNumber() {
        return aliasNumber;
    }

    public void setAliasNumber(String aliasNumber) {
        this.aliasNumber = aliasNumber;
    }

    /** The number as dialled or shown; for a group call, the group's id. */
    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public String getE164Number() {
        return e164Number;
    }

    public void setE164Number(String e164Number) {
        this.e164Number = e164Number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public RecentStatus getStatus() {
        return status;
    }

    /**
     * Takes any value, null included; callers that switch on the status must handle null.
     */
    public void setStatus(RecentStatus status) {
        this.status = status;
    }

    public long getCallTrafficBytes() {
        return callTrafficBytes;
    }

    public void setCallTrafficBytes(long callTrafficBytes) {
        this.callTrafficBytes = callTrafficBytes;
    }

    public String getBalanceCurrency() {
        return balanceCurrency;
    }

    public void setBalanceCurrency(String balanceCurrency) {
        this.balanceCurrency = balanceCurrency;
    }

    public String getBalanceAmount() {
        return balanceAmount;
    }

    public void setBalanceAmount(String balanceAmount) {
        this.balanceAmount = balanceAmount;
    }

    /** The virtual network the call went out through, 0 for none. */
    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public String getNetworkCallName() {
        return networkCallName;
    }

    public void setNetworkCallName(String networkCallName) {
        this.networkCallName = networkCallName;
    }

    public boolean isBackTermination() {
        return backTermination;
    }

    public void setBackTermination(boolean backTermination) {
        this.backTermination = backTermination;
    }

    public boolean isConferenceCall() {
        return conferenceCall;
    }

    public void setConferenceCall(boolean conferenceCall) {
        this.conferenceCall = conferenceCall;
    }

    public String getGroupFiledUid() {
        return groupFiledUid;
    }

    public void setGroupFiledUid(String groupFiledUid) {
        this.groupFiledUid = groupFiledUid;
    }

    /**
     * Null unless a Group was set, so check it before reading the group's members or settings.
     */
    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }
}
