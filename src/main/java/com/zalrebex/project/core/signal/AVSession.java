package com.zalrebex.project.core.signal;

import android.os.SystemClock;

import com.zalrebex.project.core.events.InviteEventArgs;
import com.zalrebex.project.core.events.InviteEventTypes;
import com.zalrebex.project.core.fileWorker.FileTransferManager;
import com.zalrebex.project.core.managers.ConferenceManager;
import com.zalrebex.project.core.media.ZangiMediaType;
import com.zalrebex.project.core.model.recent.RecentStatus;
import com.zalrebex.project.core.model.recent.ZangiRecent;
import com.zalrebex.project.core.services.impl.MediaRoutingService;
import com.zalrebex.project.core.services.impl.SignalingService;
import com.zalrebex.project.core.services.impl.SoundService;
import com.zalrebex.project.core.services.impl.StorageService;
import com.zalrebex.project.core.utils.CallIdStacks;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.wrapper.CallSession;
import com.zalrebex.project.core.wrapper.RtmpMediaType;
import com.zalrebex.project.managers.SignalingManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A call the app takes part in, over the engine's CallSession: who, which way, where it stands, and
 * its entry for the call history. The open calls are kept by call id; callId names the one the
 * screens follow.
 */
public class AVSession {
    private static final String TAG = "AVSession";

    /** Held while a signalling event is handled, and while the service stops. */
    public static final Object signallingMonitor = new Object();
    private static final Map<String, AVSession> sessions = new LinkedHashMap<>();
    /** How many calls are open. */
    public static volatile int size;
    /** The call the screens follow (the last one, once it ended), and the call it replaced (busy_here_2). */
    public static volatile String callId;
    public static volatile String secondCallId;

    private final CallSession session;
    private final boolean incoming;
    private final boolean video;
    private final boolean voipCall;
    private final String dialNumber;
    private final String contactEmail;
    private final String roomId;
    private final ZangiRecent zangiRecent = new ZangiRecent();
    private volatile ZangiInviteSession.InviteState state = ZangiInviteSession.InviteState.INPROGRESS;
    private volatile SignallingSession.ConnectionState connectionState = SignallingSession.ConnectionState.CONNECTING;
    private volatile boolean accepted;
    private volatile boolean muted;
    private volatile boolean remoteHold;
    private volatile boolean hangUpCallInScreen;
    private volatile boolean remoteVideoPause;
    private volatile boolean audioEventReceived;
    private volatile boolean audioClientActivated;
    private volatile long startRelativeTime;
    private volatile String doubleCallid;
    private volatile String callInfo;
    private boolean join;

    private AVSession(CallSession session, boolean incoming, String dialNumber, String contactEmail, boolean video, boolean voipCall, String roomId) {
        this.session = session;
        this.incoming = incoming;
        this.dialNumber = dialNumber;
        this.contactEmail = contactEmail;
        this.video = video;
        this.voipCall = voipCall;
        this.roomId = roomId;
        zangiRecent.setCallId(session.getCallId());
        zangiRecent.setAliasNumber(dialNumber);
        zangiRecent.setDisplayNumber(dialNumber);
        zangiRecent.setEmail(contactEmail);
        zangiRecent.setStartTime(System.currentTimeMillis());
        zangiRecent.setConferenceCall(session.isConference());
        zangiRecent.setStatus(voipCall ? RecentStatus.CALL_OUT : incoming ? RecentStatus.INCOMING : RecentStatus.OUTGOING);
        if (session.isConference()) {
            zangiRecent.setDisplayNumber(roomId);
            zangiRecent.setGroupFiledUid(roomId);
            zangiRecent.setGroup(StorageService.INSTANCE.getGroup(roomId));
        }
    }

    public static String getCallId() {
        return callId;
    }

    public static AVSession getSession(String id) {
        if (id == null) {
            return null;
        }
        synchronized (sessions) {
            return sessions.get(id);
        }
    }

    /** The first open call that has not ended. */
    public static AVSession getActiveSession() {
        synchronized (sessions) {
            for (AVSession session : sessions.values()) {
                if (session.isCallActive()) {
                    return session;
                }
            }
        }
        return null;
    }

    public static boolean hasActiveSession() {
        return getActiveSession() != null;
    }

    /** The call the screens follow, else the active one. */
    public static AVSession getCurrentAvSession() {
        AVSession current = getSession(callId);
        return current != null ? current : getActiveSession();
    }

    /** Keeps the call oldId under newId. */
    public static void replaceSession(String oldId, String newId) {
        synchronized (sessions) {
            AVSession session = sessions.remove(oldId);
            if (session != null) {
                sessions.put(newId, session);
            }
        }
    }

    /**
     * The session of a call that comes in. A temporary one is not kept with the open calls: it
     * only carries a reply (trying, or a hang-up) for a call the app does not take.
     */
    public static AVSession takeIncomingSession(CallSession session, RtmpMediaType mediaType, String number, String name, boolean isBackTermination,
                                                boolean isVideo, String roomId, boolean temporary) {
        session.setPeer(number);
        AVSession avSession = new AVSession(session, true, number, name, isVideo, false, roomId);
        avSession.zangiRecent.setBackTermination(isBackTermination);
        if (!temporary) {
            add(avSession);
        }
        return avSession;
    }

    /**
     * Calls number (email: the party's address, when it was called by e-mail); outCall places it
     * as an out call through the app's VoIP service. The new call is the one the screens follow.
     */
    public static AVSession makeCall(String number, String email, boolean isVideo, boolean outCall) {
        CallSession session = new CallSession(UUID.randomUUID().toString());
        session.setInitializedByMy(true);
        AVSession avSession = new AVSession(session, false, number, email, isVideo, outCall, null);
        add(avSession);
        callId = avSession.getId();
        CallIdStacks.INSTANCE.addCallId(avSession.getId(), CallIdStacks.CallIdStacksStatusType.IN_CALL);
        FileTransferManager.INSTANCE.lockAllTransfers();
        MediaRoutingService.INSTANCE.stopBusyTone();
        MediaRoutingService.INSTANCE.routOutgoing(avSession);
        SignalingService.INSTANCE.startForegroundService(avSession);
        session.invite(number, isVideo);
        return avSession;
    }

    /** Calls the members into a group call of the group roomId (its filedUid). */
    public static AVSession makeConferenceCall(String roomId, List<String> members) {
        CallSession session = new CallSession(UUID.randomUUID().toString());
        session.setConference(true);
        session.setInitializedByMy(true);
        AVSession avSession = new AVSession(session, false, roomId, null, false, false, roomId);
        add(avSession);
        callId = avSession.getId();
        CallIdStacks.INSTANCE.addCallId(avSession.getId(), CallIdStacks.CallIdStacksStatusType.IN_CALL);
        MediaRoutingService.INSTANCE.routOutgoing(avSession);
        SignalingService.INSTANCE.startForegroundService(avSession);
        session.inviteGroup(roomId, members);
        return avSession;
    }

    /** Joins the running group call groupCallId of the group roomId. */
    public static AVSession joinConferenceCall(String roomId, String groupCallId) {
        CallSession session = new CallSession(groupCallId);
        session.setConference(true);
        AVSession avSession = new AVSession(session, false, roomId, null, false, false, roomId);
        avSession.join = true;
        avSession.accepted = true;
        avSession.connected();
        add(avSession);
        callId = avSession.getId();
        CallIdStacks.INSTANCE.addCallId(avSession.getId(), CallIdStacks.CallIdStacksStatusType.IN_CALL);
        MediaRoutingService.INSTANCE.routOutgoing(avSession);
        SignalingService.INSTANCE.startForegroundService(avSession);
        session.joinGroup(roomId);
        return avSession;
    }

    private static void add(AVSession session) {
        synchronized (sessions) {
            sessions.put(session.getId(), session);
            size = sessions.size();
        }
    }

    public String getId() {
        return session.getCallId();
    }

    public CallSession getSession() {
        return session;
    }

    public ZangiMediaType getMediaType() {
        return video ? ZangiMediaType.AudioVideo : ZangiMediaType.Audio;
    }

    public ZangiRecent getZangiRecent() {
        return zangiRecent;
    }

    public String getDialNumber() {
        return dialNumber;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getRoomId() {
        return roomId;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean isOutgoing() {
        return !incoming;
    }

    /** An out call, placed through the app's VoIP service rather than to a user of the app. */
    public boolean isVoipCall() {
        return voipCall;
    }

    public boolean isCallStartFromVideo() {
        return video;
    }

    public boolean isConferenceCall() {
        return session.isConference();
    }

    public boolean isInitializedByMy() {
        return session.isInitializedByMy();
    }

    /** This user joined the group call rather than being called into it. */
    public boolean isJoin() {
        return join;
    }

    public void setJoin(boolean join) {
        this.join = join;
    }

    public boolean isCallActive() {
        return state != ZangiInviteSession.InviteState.TERMINATED;
    }

    public ZangiInviteSession.InviteState getState() {
        return state;
    }

    public void setState(ZangiInviteSession.InviteState state) {
        this.state = state;
    }

    public SignallingSession.ConnectionState getConnectionState() {
        return connectionState;
    }

    public boolean isAccepted() {
        return accepted;
    }

    /** When the call was answered, on the elapsedRealtime clock. */
    public long getStartRelativeTime() {
        return startRelativeTime;
    }

    public boolean getHangUpCallInScreen() {
        return hangUpCallInScreen;
    }

    public String getDoubleCallid() {
        return doubleCallid;
    }

    public void setDoubleCallid(String doubleCallid) {
        this.doubleCallid = doubleCallid;
    }

    public String getCallInfo() {
        return callInfo;
    }

    public void setCallInfo(String callInfo) {
        this.callInfo = callInfo;
    }

    public boolean getRemoteVideoPause() {
        return remoteVideoPause;
    }

    public void setRemoteVideoPause(boolean remoteVideoPause) {
        this.remoteVideoPause = remoteVideoPause;
    }

    public boolean getAudioEventReceived() {
        return audioEventReceived;
    }

    public void setAudioEventReceived(boolean audioEventReceived) {
        this.audioEventReceived = audioEventReceived;
    }

    public boolean isAudioClientActivated() {
        return audioClientActivated;
    }

    public void setAudioClientActivated(boolean audioClientActivated) {
        this.audioClientActivated = audioClientActivated;
    }

    public boolean isRemoteHold() {
        return remoteHold;
    }

    /** This side never puts a call on hold. */
    public boolean isLocalHold() {
        return false;
    }

    public void remoteHold() {
        remoteHold = true;
    }

    public void remoteUnHold() {
        remoteHold = false;
    }

    public boolean isMuted() {
        return muted;
    }

    public void muteCall() {
        muted = true;
    }

    public void unMuteCall() {
        muted = false;
    }

    /** The engine opens the call's media; this build's engine carries none. */
    public void initMedia() {
    }

    public void stopRemoteVideo() {
        remoteVideoPause = true;
    }

    public void trying() {
        trying(null);
    }

    /** Tells the caller that the call rings here, then runs completion. */
    public void trying(Function0<Unit> completion) {
        session.trying();
        if (completion != null) {
            completion.invoke();
        }
    }

    /** Answers an incoming call; an outgoing one takes the media the other side offers and is answered there (onAcceptReceive). */
    public void acceptCall() {
        if (accepted || !isCallActive()) {
            return;
        }
        MediaRoutingService.INSTANCE.stopRingTone();
        if (incoming) {
            accepted = true;
            connected();
            session.accept();
            SignalingService.INSTANCE.startForegroundService(this);
        }
    }

    /** The other side answered. */
    public void onAcceptReceive() {
        if (startRelativeTime != 0 || !isCallActive()) {
            return;
        }
        accepted = true;
        connected();
    }

    private void connected() {
        startRelativeTime = SystemClock.elapsedRealtime();
        state = ZangiInviteSession.InviteState.INCALL;
        connectionState = SignallingSession.ConnectionState.CONNECTED;
        SoundService.INSTANCE.stopRingBackTone();
    }

    /**
     * The user ends the call from a screen: a ringing incoming call is declined, any other is hung
     * up. It ends here at once, without a missed-call entry or push.
     */
    public void hangUpCall() {
        hangUpCallInScreen = true;
        if (incoming && !accepted) {
            session.decline();
        } else {
            session.hangUp();
        }
        if (getSession(getId()) == this && isCallActive()) {
            SignalingManager.INSTANCE.actionInviteEvent(new InviteEventArgs(getId(), InviteEventTypes.TERMINATED, getMediaType(), "Call Ending..."), 0);
            onCloseCall(true);
        }
    }

    /** The engine ended the call. */
    public void closeCall() {
        onCloseCall(true);
    }

    /** The call's sounds stop; the call and its screens stay (its session goes on under another id). */
    public void closeCallWoUi() {
        MediaRoutingService.INSTANCE.stopRingTone();
        SoundService.INSTANCE.stopRingBackTone();
    }

    /**
     * The call ended. An incoming call nobody answered or declined here is a missed call; the call
     * goes to the history, its id is marked finished, and the sounds, the foreground service and
     * the transfers' lock end with the last call. An outgoing call the other side could not take
     * (canTerminateView false: busy, unavailable) plays the busy tone.
     */
    public void onCloseCall(boolean canTerminateView) {
        synchronized (sessions) {
            if (state == ZangiInviteSession.InviteState.TERMINATED && sessions.get(getId()) != this) {
                return;
            }
            state = ZangiInviteSession.InviteState.TERMINATED;
        }
        connectionState = SignallingSession.ConnectionState.TERMINATED;
        Log.i(TAG, "onCloseCall " + getId());
        zangiRecent.setEndTime(accepted ? System.currentTimeMillis() : zangiRecent.getStartTime());
        if (incoming && !accepted && !hangUpCallInScreen) {
            zangiRecent.setStatus(isConferenceCall() ? RecentStatus.MISSED_GROUP_CALL : RecentStatus.MISSED);
        }
        CallIdStacks.INSTANCE.addCallId(getId(), CallIdStacks.CallIdStacksStatusType.CALL_FINISHED);
        if (isConferenceCall()) {
            SignalingService.INSTANCE.addConferenceCallRecentToHistory(this);
            ConferenceManager.INSTANCE.onCallEnded();
        } else {
            SignalingService.INSTANCE.addCallToHistory(zangiRecent, getId());
        }
        List<AVSession> left;
        synchronized (sessions) {
            sessions.remove(getId());
            size = sessions.size();
            left = new ArrayList<>(sessions.values());
        }
        if (getId() != null && getId().equals(callId) && !left.isEmpty()) {
            callId = left.get(0).getId();
        }
        MediaRoutingService.INSTANCE.stopRingTone();
        SoundService.INSTANCE.stopRingBackTone();
        if (!canTerminateView && !incoming) {
            MediaRoutingService.INSTANCE.startBusyTone();
        }
        if (left.isEmpty()) {
            MediaRoutingService.INSTANCE.routNormal();
            FileTransferManager.INSTANCE.unlockAllTransfers();
            SignalingService.INSTANCE.stopOnForegroundService();
        }
    }

    @Override
    public String toString() {
        return "AVSession{" + getId() + (incoming ? " from " : " to ") + dialNumber + ", " + state + "}";
    }
}
