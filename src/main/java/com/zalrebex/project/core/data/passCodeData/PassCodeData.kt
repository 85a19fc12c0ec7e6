/*
 * Stores the app lock's settings as named entries in ZangiConfigurationService. These are the lock
 * code and its on switch, a second wipe code with its own switch, the auto-lock choice, the time
 * the app last went to the background, a manual-lock flag, and the wrong-code count with its
 * remaining wait. Every reader falls back to false, null or 0 when nothing is stored. Each Async
 * reader only calls its plain counterpart.
 */
package com.zalrebex.project.core.data.passCodeData

import com.zalrebex.project.core.services.impl.ZangiConfigurationService

/** The pass code settings, kept in the app's configuration store. */
class PassCodeData : PassCodeDataSource {
    private val config = ZangiConfigurationService

    /**
     * Reads 0 until fixBackGroundTime has stored a time.
     */
    override fun readLastBackGroundTime(): Long = config.getLong(BACKGROUND_TIME, 0L)

    override suspend fun readLastBackGroundTimeAsync(): Long = readLastBackGroundTime()

    override suspend fun fixBackGroundTime(time: Long) = config.putLong(BACKGROUND_TIME, time, true)

    override fun setAppLockedManual(value: Boolean) = config.putBoolean(LOCKED_MANUAL, value, true)

    override fun readAppLockedManual(): Boolean = config.getBoolean(LOCKED_MANUAL, false)

    override fun passCodeIsEnable(): Boolean = config.getBoolean(PASS_CODE_ENABLE, false)

    override suspend fun passCodeIsEnableAsync(): Boolean = passCodeIsEnable()

    override suspend fun turnOnPassCode() = config.putBoolean(PASS_CODE_ENABLE, true, true)

    override suspend fun turnOffPassCode() = config.putBoolean(PASS_CODE_ENABLE, false, true)

    override suspend fun writePassCode(code: String?) = config.putString(PASS_CODE, code, true)

    override suspend fun readPassCode(): String? = config.getString(PASS_CODE, null)

    override fun wipePassCodeIsEnable(): Boolean = config.getBoolean(WIPE_PASS_CODE_ENABLE, false)

    override suspend fun wipePassCodeIsEnableAsync(): Boolean = wipePassCodeIsEnable()

    override suspend fun turnOnWipePassCode() = config.putBoolean(WIPE_PASS_CODE_ENABLE, true, true)

    override suspend fun turnOffWipePassCode() = config.putBoolean(WIPE_PASS_CODE_ENABLE, false, true)

    override suspend fun writeWipePassCode(code: String?) = config.putString(WIPE_PASS_CODE, code, true)

    override suspend fun readWipePassCode(): String? = config.getString(WIPE_PASS_CODE, null)

    override suspend fun setAutoLockStatus(status: Int) = config.putInt(AUTO_LOCK_STATUS, status, true)

    /**
     * With nothing stored this returns TURN_OFF's ordinal, 0; AutoLockAppStatus.getType turns the
     * int back into a status, or null for an out-of-range value.
     */
    override fun readAutoLockStatus(): Int = config.getInt(AUTO_LOCK_STATUS, AutoLockAppStatus.TURN_OFF.ordinal)

    override suspend fun readAutoLockStatusAsync(): Int = readAutoLockStatus()

    override fun writeWrongPassCodeTimerMillsUntilFinished(timerMillsUntilFinished: Long) =
        config.putLong(WRONG_PASS_CODE_TIMER, timerMillsUntilFinished, true)

    override fun readWrongPassCodeTimerMillsUntilFinished(): Long = config.getLong(WRONG_PASS_CODE_TIMER, 0L)

    /**
     * Reads 0 until a count is written, and 0 is also what the reset below writes.
     */
    override fun writeWrongPassCodeSetCount(count: Int) = config.putInt(WRONG_PASS_CODE_COUNT, count, true)

    override fun readWrongPassCodeSetCount(): Int = config.getInt(WRONG_PASS_CODE_COUNT, 0)

    /** Turns the lock and the wipe code off and forgets the codes and lock state of an earlier account. */
    override suspend fun resetPassCodeLockDataByOldUsers() {
        // Each setting is written back to the value its reader falls back to, so the store reads
        // as if the lock had never been set up. The last background time is the only entry left as
        // it was.
        turnOffPassCode()
        turnOffWipePassCode()
        writePassCode(null)
        writeWipePassCode(null)
        setAutoLockStatus(AutoLockAppStatus.TURN_OFF.ordinal)
        setAppLockedManual(false)
        writeWrongPassCodeSetCount(0)
        writeWrongPassCodeTimerMillsUntilFinished(0L)
    }

    /**
     * These are the keys in the configuration store; renaming one loses the value already saved
     * under the old key.
     */
    private companion object {
        const val BACKGROUND_TIME = "PASS_CODE_BACKGROUND_TIME"
        const val LOCKED_MANUAL = "PASS_CODE_LOCKED_MANUAL"
        const val PASS_CODE_ENABLE = "PASS_CODE_ENABLE"
        const val PASS_CODE = "PASS_CODE"
        const val WIPE_PASS_CODE_ENABLE = "WIPE_PASS_CODE_ENABLE"
        const val WIPE_PASS_CODE = "WIPE_PASS_CODE"
        const val AUTO_LOCK_STATUS = "PASS_CODE_AUTO_LOCK_STATUS"
        const val WRONG_PASS_CODE_TIMER = "WRONG_PASS_CODE_TIMER"
        const val WRONG_PASS_CODE_COUNT = "WRONG_PASS_CODE_COUNT"
    }
}
