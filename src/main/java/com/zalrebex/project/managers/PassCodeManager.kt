/*
 * Decides when the passcode unlock screen must open, using the auto-lock delay, the last time the
 * app went to the background and a manual-lock flag, all read from the PassCodeDataSource given to
 * inject. inject must run first; until then most checks return early or give a default. On
 * leaving, changeBackGround stores the current time. On return, checkLastBackGroundTime compares
 * that time with the delay and either opens the screen or sets appLocked, which later checks read
 * to skip reopening. getAllSavedData and reSetAllData copy the settings to a map and back under
 * the same keys.
 */
package com.zalrebex.project.managers

import com.zalrebex.project.core.data.passCodeData.AutoLockAppStatus
import com.zalrebex.project.core.data.passCodeData.PassCodeDataSource
import com.zalrebex.project.core.signal.CallViewManager
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.settings.passCode.UnLockAppView
import com.zalrebex.project.services.PassCodeController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PassCodeManager {

    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Holds background and foreground events to one at a time, so a return cannot be checked while
     * the leave is still writing its timestamp.
     */
    private val backGroundMutex = Mutex()
    private var dataSource: PassCodeDataSource? = null
    @Volatile
    var appLocked = false
    @Volatile
    var openAppFromPipMode = false

    // Called when the app returns to the foreground: shows the unlock screen once the auto-lock delay has passed
    suspend fun checkLastBackGroundTime() {
        val lastTime = dataSource?.readLastBackGroundTimeAsync() as Long? ?: return
        val intTempState = dataSource?.readAutoLockStatusAsync() as Int? ?: return
        val appLockedManual = dataSource?.readAppLockedManual()
        // A manual lock wins over every auto-lock setting. The screen opens on Main because it is
        // UI work.
        if (appLockedManual == true) {
            withContext(Dispatchers.Main) {
                PassCodeController.openUnLockScreen(false)
            }
            return
        }
        if (intTempState == AutoLockAppStatus.TURN_OFF.ordinal) {
            if (appLockedManual == true) {
                withContext(Dispatchers.Main) {
                    PassCodeController.openUnLockScreen(false)
                }
            } else {
                appLocked = true
            }
            return
        }
        // The stored ordinal must map to a status; `!!` throws otherwise.
        val type = AutoLockAppStatus.getType(intTempState)!!
        // Example: leaving at 1,000,000 ms with AFTER_ONE_MINUTE gives 1,060,000. At 1,030,000 the
        // app is still within the delay, so appLocked is set. From 1,060,000 on, the screen opens.
        if (lastTime + getTimeMils(type) > System.currentTimeMillis()) {
            appLocked = true
        } else {
            withContext(Dispatchers.Main) {
                PassCodeController.openUnLockScreen(false)
            }
        }

    }

    /**
     * Every shown caller returns on TURN_OFF before calling this, so the -1 branch is not reached
     * from them.
     */
    private fun getTimeMils(status: AutoLockAppStatus): Long {
        return when (status) {
            AutoLockAppStatus.AFTER_ONE_MINUTE -> {
                60000
            }
            AutoLockAppStatus.AFTER_FIVE_MINUTE -> {
                300000
            }
            AutoLockAppStatus.AFTER_ONE_HOUR -> {
                3600000
            }
            AutoLockAppStatus.AFTER_FIVE_HOUR -> {
                18000000
            }
            AutoLockAppStatus.TURN_OFF -> {
                -1
            }
        }
    }

    fun changeBackGround(backGroundMode: Boolean) {
        // Events take the lock in call order and run one at a time.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // While the unlock screen is visible, both events are dropped, so its timestamp is not
            // overwritten and the screen is not opened twice.
            backGroundMutex.withLock {
                withContext(Dispatchers.Default) {
                    if (UnLockAppView.isVisible()) {
                       return@withContext
                    }
                    if (backGroundMode) {
                        openAppFromPipMode = false
                        appLocked = false
                        dataSource?.fixBackGroundTime(System.currentTimeMillis())
                    } else {
                        checkLastBackGroundTime()
                    }
                }
            }
        }
    }

    /**
     * Returns true when the screen is due now. A missing timestamp counts as 0, so the delay
     * counts as passed. A missing data source or status gives false.
     */
    fun checkNeedToWork(): Boolean {
        val appLocked = dataSource?.readAppLockedManual() == true
        if (appLocked) {
            return true
        }
        val appStatusId = dataSource?.readAutoLockStatus() ?: return false
        if (appStatusId == AutoLockAppStatus.TURN_OFF.ordinal) {
            return false
        }
        if (this.appLocked) {
            return false
        }
        val lastTime = dataSource?.readLastBackGroundTime() ?: 0
        val type = AutoLockAppStatus.getType(appStatusId)!!
        return lastTime + getTimeMils(type) <= System.currentTimeMillis()
    }

    /**
     * Synchronous form of the return check, with no appLocked test. It does nothing while the call
     * activity exists in PiP mode, or when no timestamp is stored.
     */
    fun checkStatusAndOpenIfNeeded() {
        val dataSource = dataSource ?: return
        val appStatusId = dataSource.readAutoLockStatus()
        val appLockedManual = this.dataSource?.readAppLockedManual()
        if (appLockedManual == true) {
            PassCodeController.openUnLockScreen(false)
            return
        }
        if (appStatusId == AutoLockAppStatus.TURN_OFF.ordinal) {
            if (appLockedManual == true) {
                PassCodeController.openUnLockScreen(false)
            }
            return
        }
        val instance = CallingFragmentActivity.instance
        if (instance != null && CallViewManager.inPipMode) {
            return
        }
        val lastTime = this.dataSource?.readLastBackGroundTime() ?: return
        val type = AutoLockAppStatus.getType(appStatusId)!!
        if (lastTime + getTimeMils(type) <= System.currentTimeMillis()) {
            PassCodeController.openUnLockScreen(false)
        }
    }

    fun checkStatusAndOpenIfNeededInCallCase() {
        // During a call, this checks only if the last return did not already clear the lock.
        if (!appLocked) {
            checkStatusAndOpenIfNeeded()
        }
    }

    fun checkStatusAndOpenIfNeededInPipModeCase() {
        if (!openAppFromPipMode) {
            openAppFromPipMode = true
            checkStatusAndOpenIfNeeded()
        }
    }


    val wipePassCodeIsEnable: Boolean
        get() {
            val dataSource = dataSource ?: return false

            return dataSource.wipePassCodeIsEnable()
        }

    fun inject(dataSource: PassCodeDataSource) {
        this.dataSource = dataSource
    }

    /**
     * runBlocking blocks the caller until every read is done. The keys must match the ones
     * reSetAllData reads.
     */
    fun getAllSavedData(): Map<String, Any?>? {
        val map = HashMap<String, Any?>()
        runBlocking {
            map["PASSWORD_LOCK_ENABLE"] = dataSource?.passCodeIsEnable()
            map["DELETE_APP_DATA_ENABLE"] = dataSource?.wipePassCodeIsEnable()
            map["PASSWORD_LOCK"] = dataSource?.readPassCode()
            map["DELETE_APP_DATA_CODE"] = dataSource?.readWipePassCode()
            map["AUTO_LOCK_PASS_CODE_STATUS"] = dataSource?.readAutoLockStatusAsync()
            map["BACKGROUND_TIME"] = dataSource?.readLastBackGroundTime()
        }

        return map
    }

    val passCodeEnable: Boolean
        get() {

            if (dataSource != null) {
                val passCodeIsEnable = dataSource!!.passCodeIsEnable()
                // Counts as enabled only when the stored flag and LoginManager.autoLogin are both
                // true.
                if (passCodeIsEnable && LoginManager.autoLogin) return true
            }
            return false
        }

    fun reSetAllData(map: Map<String, Any?>) {
        // Writes in the background, so this returns before they finish. The status and time must
        // be non-null Int and Long, or the casts throw inside the coroutine.
        GlobalScope.launch {
            if (map["PASSWORD_LOCK_ENABLE"] == true) {
                dataSource?.turnOnPassCode()
            } else {
                dataSource?.turnOffPassCode()
            }
            if (map["DELETE_APP_DATA_ENABLE"] == true) {
                dataSource?.turnOnWipePassCode()
            } else {
                dataSource?.turnOffWipePassCode()
            }
            dataSource?.writePassCode(map["PASSWORD_LOCK"] as String?)
            dataSource?.writeWipePassCode(map["DELETE_APP_DATA_CODE"] as String?)
            dataSource?.setAutoLockStatus(map["AUTO_LOCK_PASS_CODE_STATUS"] as Int)
            dataSource?.fixBackGroundTime(map["BACKGROUND_TIME"] as Long)
        }

    }



    fun resetPassCodeLockDataByOldUsers() {
        GlobalScope.launch {
            dataSource?.resetPassCodeLockDataByOldUsers()
        }
    }

    fun setManualLock(value: Boolean) {
        dataSource?.setAppLockedManual(value)
    }

    /**
     * Returns true when no unlock is pending. It returns false for a manual lock, or when
     * auto-lock and passcode are on and the delay has passed. With no data source or timestamp it
     * returns true.
     */
    fun showNotification():Boolean {
        if (appLocked) return true
        if (dataSource == null) return true
        val appStatusId = dataSource!!.readAutoLockStatus()
        val appLocked = dataSource?.readAppLockedManual()
        if (appLocked == true) return false
        if (appStatusId == AutoLockAppStatus.TURN_OFF.ordinal) return true
        if (!passCodeEnable) return true
        val  lastTime = dataSource?.readLastBackGroundTime() ?: return true
        val type = AutoLockAppStatus.getType(appStatusId)!!
        return if (lastTime + getTimeMils(type) > System.currentTimeMillis()) return true else false
    }



}
