/*
 * Persists app-lock settings: a passcode and a separate wipe passcode, each with on and off
 * switches, an auto-lock status, a background time, and a wrong-entry count with its remaining
 * timer. Many values have both a blocking reader and a suspending Async reader. Each suspending
 * method takes a Continuation and returns either its result or a suspension marker.
 */
package com.zalrebex.project.core.data.passCodeData;

import kotlin.coroutines.Continuation;

public interface PassCodeDataSource {

    long readLastBackGroundTime();

    void setAppLockedManual(boolean value);

    boolean readAppLockedManual();

    boolean passCodeIsEnable();

    boolean wipePassCodeIsEnable();

    Object writePassCode(String code, Continuation continuation);

    Object readPassCode(Continuation continuation);

    Object writeWipePassCode(String code, Continuation continuation);

    Object readWipePassCode(Continuation continuation);

    Object turnOffPassCode(Continuation continuation);

    Object turnOnPassCode(Continuation continuation);

    Object turnOffWipePassCode(Continuation continuation);

    Object turnOnWipePassCode(Continuation continuation);

    Object setAutoLockStatus(int status, Continuation continuation);

    Object fixBackGroundTime(long time, Continuation continuation);

    /**
     * The wrong-passcode timer and count use plain blocking setters and getters, unlike the
     * suspending passcode writes.
     */
    void writeWrongPassCodeTimerMillsUntilFinished(long timerMillsUntilFinished);

    long readWrongPassCodeTimerMillsUntilFinished();

    void writeWrongPassCodeSetCount(int count);

    int readWrongPassCodeSetCount();

    Object resetPassCodeLockDataByOldUsers(Continuation continuation);

    Object readLastBackGroundTimeAsync(Continuation continuation);

    Object passCodeIsEnableAsync(Continuation continuation);

    Object readAutoLockStatusAsync(Continuation continuation);

    int readAutoLockStatus();

    Object wipePassCodeIsEnableAsync(Continuation continuation);
}
