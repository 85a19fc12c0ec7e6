/*
 * Passes each pass code screen call straight to the data source as a suspend function, adding no
 * caching or checks. The readers cast what the source returns to String?, Boolean or Int. The
 * auto-lock status stays an int, the ordinal that setAutoLockStatus writes.
 */
package com.zalrebex.project.core.data.passCodeData

/** The pass code settings as the pass code screens use them. */
class PassCodeRepository(private val dataSource: PassCodeDataSource) {

    suspend fun getPassCode(): String? = dataSource.readPassCode() as String?

    suspend fun addPassCode(code: String?) = dataSource.writePassCode(code)

    suspend fun enablePassCode() = dataSource.turnOnPassCode()

    suspend fun disablePassCode() = dataSource.turnOffPassCode()

    suspend fun passCodeIsEnable(): Boolean = dataSource.passCodeIsEnableAsync() as Boolean

    suspend fun addWipePassCode(code: String?) = dataSource.writeWipePassCode(code)

    suspend fun enableWipePassCode() = dataSource.turnOnWipePassCode()

    suspend fun disableWipePassCode() = dataSource.turnOffWipePassCode()

    suspend fun wipePassCodeIsEnable(): Boolean = dataSource.wipePassCodeIsEnableAsync() as Boolean

    suspend fun getAutoLockStatus(): Int = dataSource.readAutoLockStatusAsync() as Int

    suspend fun setAutoLockStatus(status: Int) = dataSource.setAutoLockStatus(status)
}
