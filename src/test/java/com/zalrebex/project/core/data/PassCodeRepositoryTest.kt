/*
 * Checks that PassCodeRepository keeps its pass-code settings outside any one object. Values
 * written through one repository are read by a second repository built on a new PassCodeData. A
 * change made through the second is seen by the first. resetPassCodeLockDataByOldUsers clears the
 * lock state, the pass code and the auto-lock choice.
 */
package com.zalrebex.project.core.data

import com.zalrebex.project.core.data.passCodeData.AutoLockAppStatus
import com.zalrebex.project.core.data.passCodeData.PassCodeData
import com.zalrebex.project.core.data.passCodeData.PassCodeRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PassCodeRepositoryTest {
    @Test
    fun whatTheSettingsWriteIsReadBackAndAnOldUsersResetClearsIt() = runBlocking {
        val data = PassCodeData()
        val repository = PassCodeRepository(data)
        assertFalse(repository.passCodeIsEnable())

        repository.enablePassCode()
        repository.addPassCode("1234")
        repository.enableWipePassCode()
        repository.addWipePassCode("9999")
        repository.setAutoLockStatus(AutoLockAppStatus.AFTER_FIVE_MINUTE.ordinal)

        // A new repository over a new PassCodeData sees the values, so they live in shared storage
        // and not in either object.
        val again = PassCodeRepository(PassCodeData())
        assertTrue(again.passCodeIsEnable())
        assertEquals("1234", again.getPassCode())
        assertTrue(again.wipePassCodeIsEnable())
        assertEquals(AutoLockAppStatus.AFTER_FIVE_MINUTE, AutoLockAppStatus.getType(again.getAutoLockStatus()))

        again.disableWipePassCode()
        // The wipe code was disabled through again, yet repository reads the change, and the main
        // pass code stays enabled.
        assertTrue(repository.passCodeIsEnable())
        assertFalse(repository.wipePassCodeIsEnable())

        data.resetPassCodeLockDataByOldUsers()
        assertFalse(repository.passCodeIsEnable())
        assertNull(repository.getPassCode())
        // The auto-lock choice is stored as an enum ordinal, and the reset brings it back to
        // TURN_OFF's ordinal.
        assertEquals(AutoLockAppStatus.TURN_OFF.ordinal, repository.getAutoLockStatus())
        // getType answers null for an ordinal outside the enum, such as 99.
        assertNull(AutoLockAppStatus.getType(99))
    }
}
