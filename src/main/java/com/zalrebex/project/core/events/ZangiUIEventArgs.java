/*
 * Carries one call event for the call's screens between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor must keep the same order of fields: the type as
 * its enum ordinal, then sessionId, then avsessionUi. Android rebuilds the object through CREATOR,
 * which calls that constructor.
 */
package com.zalrebex.project.core.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A call event for the call's screens, carried in an Intent under EXTRA_EMBEDDED: the call
 * (sessionId), what happened, and the call's party as the screens show it (avsessionUi).
 */
public class ZangiUIEventArgs implements Parcelable {
    public static final String EXTRA_EMBEDDED = "com.zalrebex.dial.ZangiUIEventArgs";

    private final ZangiUIEventTypes eventType;
    private final String sessionId;
    private final String avsessionUi;

    public ZangiUIEventArgs(ZangiUIEventTypes eventType, String sessionId, String avsessionUi) {
        this.eventType = eventType;
        this.sessionId = sessionId;
        this.avsessionUi = avsessionUi;
    }

    private ZangiUIEventArgs(Parcel in) {
        // The ordinal is turned back into a type through values(), so the writer and the reader
        // must share the same ZangiUIEventTypes order. A number out of range throws
        // ArrayIndexOutOfBoundsException.
        eventType = ZangiUIEventTypes.values()[in.readInt()];
        sessionId = in.readString();
        avsessionUi = in.readString();
    }

    public ZangiUIEventTypes getEventType() {
        return eventType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getAvsessionUi() {
        return avsessionUi;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(eventType.ordinal());
        dest.writeString(sessionId);
        dest.writeString(avsessionUi);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<ZangiUIEventArgs> CREATOR = new Creator<ZangiUIEventArgs>() {
        @Override
        public ZangiUIEventArgs createFromParcel(Parcel in) {
            return new ZangiUIEventArgs(in);
        }

        @Override
        public ZangiUIEventArgs[] newArray(int size) {
            return new ZangiUIEventArgs[size];
        }
    };
}
