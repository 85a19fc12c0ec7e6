/*
 * Reads and changes pass-code lock settings for the lock screen through the shared repository.
 * Reads block the caller with runBlocking and give null, or 0 for auto-lock, when the repository
 * is null. Writes run in coroutines, some in mainScope on the IO dispatcher so onCleared can
 * cancel them, and the pass-code disable in GlobalScope.
 */
package com.zalrebex.project.screens.settings.passCode

import com.zalrebex.project.PassCodeViewModel
import com.zalrebex.project.core.data.passCodeData.PassCodeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class LockPassCodeFragmentViewModel(repository: PassCodeRepository) : PassCodeViewModel(repository) {

    var openLockScreen: Boolean = true
    private val mainScope = CoroutineScope(Dispatchers.Main)

    fun getAutoLockStatus(): Int {
        return runBlocking { repository?.getAutoLockStatus() ?: 0 }
    }

    fun setAutoLockStatus(status: Int) {
        mainScope.launch(Dispatchers.IO) {
            repository?.setAutoLockStatus(status)
        }
    }

    fun passCodeLockIsEnable(): Boolean? {
        return runBlocking {
            repository?.passCodeIsEnable()
        }
    }

    fun wipePassCodeIsEnable(): Boolean? {
        return runBlocking {
            repository?.wipePassCodeIsEnable()
        }
    }

    fun disablePassCodeLock() {
        GlobalScope.launch {
            repository?.disablePassCode()
        }
    }

    fun disableWipePassCode() {
        mainScope.launch(Dispatchers.IO) {
            repository?.disableWipePassCode()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling mainScope stops pending auto-lock and wipe-disable writes; any exception from
        // cancel is swallowed.
        try {
            mainScope.cancel()
        } catch (_: Exception) {}
    }
}
