package com.zalrebex.project.core.model.recent;

import com.zalrebex.project.core.model.sms.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the call history: calls in a row with the same party on the same day, shown with
 * the first call's details and a count.
 */
public class ZangiRecentGroup {
    private String displayNumber;
    private String displayEmail;
    private RecentStatus status;
    private long date;
    private String dateString;
    private int networkId;
    private String networkCallName;
    private boolean backTermination;
    private boolean joinConferenceCall;
    private boolean isSelected;
    private final List<ZangiRecent> zangiRecentList = new ArrayList<>();

    public void addRecent(ZangiRecent recent) {
        zangiRecentList.add(recent);
    }

    public List<ZangiRecent> getZangiRecentList() {
        return zangiRecentList;
    }

    /** How many calls the row stands for. */
    public int getCount() {
        return zangiRecentList.size();
    }

    /** What rows are matched on: the group's id for a group call, else the E.164 number. */
    public String getE164NumberOrConferenceId() {
        if (zangiRecentList.isEmpty()) {
            return null;
        }
        ZangiRecent first = zangiRecentList.get(0);
        return first.isConferenceCall() ? first.getDisplayNumber() : first.getE164Number();
    }

    /** The first call's id. */
    public String getCallId() {
        return zangiRecentList.isEmpty() ? null : zangiRecentList.get(0).getCallId();
    }

    /** The group of a group call, or null. */
    public Group getGroup() {
        return zangiRecentList.isEmpty() ? null : zangiRecentList.get(0).getGroup();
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

    public RecentStatus getStatus() {
        return status;
    }

    public void setStatus(RecentStatus status) {
        this.status = status;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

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

    /** Whether the row's group call is still going on and can be joined. */
    public boolean isJoinConferenceCall() {
        return joinConferenceCall;
    }

    public void setJoinConferenceCall(boolean joinConferenceCall) {
        this.joinConferenceCall = joinConferenceCall;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
