/*
 * Forwards pass-code lock operations to an injected PassCodeManager and conversation-hiding
 * operations to the repository supplied by PassCodeDataFacade, as one app-wide singleton. Until
 * injectPassCode runs, every manager call is a null-safe no-op and the boolean queries return
 * false, so callers need no null checks. The first access to the object sets up observers for
 * background and foreground events, which feed toWorkPassCodeAsync. While the calling screen is
 * active, background changes are not passed on, and picture-in-picture handling applies only when
 * that screen is in PiP mode.
 */
package com.zalrebex.project.services

import android.annotation.SuppressLint
import android.os.Build
import com.zalrebex.project.PassCodeViewModelFactory
import com.zalrebex.project.core.data.conversationVisibilityData.ConversationVisibilityRepository
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.managers.PassCodeManager
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.settings.passCode.ZUnLockManager
import com.zalrebex.project.utils.ZBannedManager

@SuppressLint("StaticFieldLeak")
object PassCodeController {

    /**
     * Null until injectPassCode is called; each forwarding method uses a safe call, so it does
     * nothing without a manager.
     */
    var passCodeManager: PassCodeManager? = null
    /**
     * Created eagerly and replaceable only inside this object; the repository methods below always
     * go through it, even when no manager is injected.
     */
    var passCodeDataFacade: PassCodeDataFacade = PassCodeDataFacade()
        private set

    const val PASS_CODE_ENABLE = true

    fun injectPassCodeData() {
        passCodeDataFacade.injectPassCodeData()
    }

    fun getPassCodeViewModelFactory(): PassCodeViewModelFactory {
        return passCodeDataFacade.getPassCodeViewModelFactory()
    }

    fun toWorkPassCode() {
        // passCodeIsEnable is false when no manager is injected, so this also returns early before
        // injection.
        if(!passCodeIsEnable()) {
            return
        }

        passCodeManager?.checkStatusAndOpenIfNeeded()
    }

    fun injectPassCode(passCodeManager: PassCodeManager) {
        this.passCodeManager = passCodeManager
    }

    fun showNotification(): Boolean {
        return passCodeManager?.showNotification() ?: false
    }

    fun changeAppLockStatus(lock: Boolean) {
        passCodeManager?.appLocked = lock
    }

    /**
     * Called with true from the BECOME_BACKGROUND observer and false from BECOME_FOREGROUND.
     */
    fun toWorkPassCodeAsync(isBackGround: Boolean) {
        if(passCodeIsEnable()) {
            // Skip while the calling screen is active
            CallingFragmentActivity.instance?.apply {
                if(isActivityIsActive()) {
                    return
                }
            }
            passCodeManager?.changeBackGround(isBackGround)
        }
    }

    fun openUnLockScreen(force: Boolean) {
        // A banned account takes precedence, so no unlock view is shown while ZBannedManager
        // reports a ban.
        if(ZBannedManager.isBanned()) {
            return
        }
        ZUnLockManager.showUpLockView()
    }

    fun getAllPassCodeData(): Map<String, Any?>? {
        return passCodeManager?.getAllSavedData()
    }

    fun reSetAllPassCodeData(data: Map<String, Any?>?) {
        // Only null is ignored; an empty map is still passed on to the manager.
        if(data == null) {
            return
        }
        passCodeManager?.reSetAllData(data)
    }

    /**
     * The manager reset is skipped when no manager is injected, but the repository reset always
     * runs afterwards.
     */
    fun reSetPassCodeLockAndHideConversationOldDataToDb() {
        passCodeManager?.resetPassCodeLockDataByOldUsers()
        passCodeDataFacade.getConversationConfRepository().resetHideConversationOldData()
    }

    fun reSetAllHideConversationData(data: Map<String, Any>?) {
        if(data == null) { return }
        passCodeDataFacade.getConversationConfRepository().resetAllData(data)
    }

    fun getConversationHideData(): Map<String, Any> {
        return passCodeDataFacade.getConversationConfRepository().getAllData()
    }

    val conversationConfRepository: ConversationVisibilityRepository
        get() = passCodeDataFacade.getConversationConfRepository()

    fun conversationHideFutureIsEnable(): Boolean {
        return passCodeDataFacade.getConversationConfRepository().getConversationPassCodeIsEnable()
    }

    fun wipePassCodeIsEnable(): Boolean {
        return passCodeManager?.wipePassCodeIsEnable ?: false
    }

    fun passCodeIsEnable(): Boolean = passCodeManager?.passCodeEnable ?: false

    fun conversationIsVisible(messageId: String): Boolean {
        return passCodeDataFacade.getConversationConfRepository().getVisibility(messageId)
    }

    fun setManualLock(lock: Boolean) {
        passCodeManager?.setManualLock(lock)
    }

    /**
     * True only when a manager exists, its pass code is enabled and checkNeedToWork also agrees.
     */
    fun checkNeedToAddHideContentView(): Boolean {
        if(passCodeManager == null) {
            return false
        }
        return (passCodeManager?.passCodeEnable ?:  false) &&  passCodeManager?.checkNeedToWork() ?: false
    }

    fun toWorkPassCodeInCallCase() {
        if(!passCodeIsEnable()) {
            return
        }
        passCodeManager?.checkStatusAndOpenIfNeededInCallCase()
    }

    fun toWorkPassCodeInPipMode() {
        // isInPictureInPictureMode exists only from API 24, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(CallingFragmentActivity.instance != null && passCodeIsEnable() && (CallingFragmentActivity.instance?.isInPictureInPictureMode == true)) {
                passCodeManager?.checkStatusAndOpenIfNeededInPipModeCase()
            }
        }
    }

    fun updatePassCodePipModeCase() {
        // Same guard as the PiP check above: the flag is cleared only when the calling activity is
        // currently in picture-in-picture mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(CallingFragmentActivity.instance != null && passCodeIsEnable() && (CallingFragmentActivity.instance?.isInPictureInPictureMode == true)) {
                passCodeManager?.openAppFromPipMode = false
            }
        }
    }

    /**
     * Both observers are registered with this object as owner and route app state changes into
     * toWorkPassCodeAsync.
     */
    private fun addObservers() {
        val notificationCenter = NotificationCenter
        notificationCenter.addObserver(this, NotificationCenter.NotificationType.BECOME_BACKGROUND) {
            toWorkPassCodeAsync(true)
        }
        notificationCenter.addObserver(this, NotificationCenter.NotificationType.BECOME_FOREGROUND) {
            toWorkPassCodeAsync(false)
        }
    }

    /**
     * Object initialisation runs once, on first access; the observer registration is handed to
     * mainThread.
     */
    init {
        mainThread {
            addObservers()
        }
    }

}
