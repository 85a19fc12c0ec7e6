package com.zalrebex.project.core.Conference;

/**
 * A member of a group call as its strip shows them: the number, whether they are muted, and the
 * move their tile makes next (as members join and leave) until it is stopped.
 */
public class ConferenceMemberPreview {
    public enum AnimationType {
        NONE,
        TOP_ANIMATION,
        BOTTOM_ANIMATION,
        LEFT_ANIMATION,
        RIGHT_ANIMATION
    }

    private final String fullNumber;
    private ConferenceMemberMuteState memberMuteState = ConferenceMemberMuteState.memberUnmute;
    private AnimationType animType = AnimationType.NONE;

    public ConferenceMemberPreview(String fullNumber) {
        this.fullNumber = fullNumber;
    }

    public String getFullNumber() {
        return fullNumber;
    }

    public ConferenceMemberMuteState getMemberMuteState() {
        return memberMuteState;
    }

    public void setMemberMuteState(ConferenceMemberMuteState memberMuteState) {
        this.memberMuteState = memberMuteState;
    }

    public AnimationType getAnimType() {
        return animType;
    }

    public void setAnimType(AnimationType animType) {
        this.animType = animType;
    }

    /** The tile's move is done with (or dropped). */
    public void stopAnimation() {
        animType = AnimationType.NONE;
    }
}
