package com.zalrebex.project.core.services

import android.content.Intent
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZangiProfileServiceImplTest {
    private val service = ZangiProfileServiceImpl.getInstance()

    @Test
    fun theProfileCacheReturnsWhatWasPutUnderThatKey() {
        val profile = Profile("37411111111")
        service.putProfileInMap("+37411111111", profile)
        service.putProfileInMap("+37422222222", null)

        assertSame(profile, service.getProfileFromMap("+37411111111"))
        assertNull(service.getProfileFromMap("37411111111"))
        assertNull(service.getProfileFromMap("+37422222222"))
    }

    @Test
    fun aSyncedProfileIsKeptUnderItsNumberWithOrWithoutPlusAndNamesTheUser() {
        val posted = mutableListOf<String?>()
        NotificationCenter.addObserver(this, NotificationType.PROFILE_CHANGED) {
            posted += (it as Intent).getStringExtra("com.zalrebex.dial.PROFILE_PICTURE_USER_NUMBER")
        }
        service.putProfileInMap("+37433333333", Profile("37433333333"))
        try {
            service.updateProfileFromSync("Ani", "Petrosyan", "hash1", "+37433333333")
        } finally {
            NotificationCenter.removeObserver(this)
        }

        assertEquals(listOf("37433333333"), posted)
        assertNull(service.getProfileFromMap("+37433333333"))
        assertEquals("hash1", service.getUserProfile("37433333333")!!.img)
        assertEquals("Ani Petrosyan", ZangiProfileServiceImpl.setNameByProfile(service.getUserProfile("+37433333333"), "+37433333333"))
        assertEquals("+37444444444", ZangiProfileServiceImpl.setNameByProfile(service.getUserProfile("+37444444444"), "+37444444444"))
    }

    @Test
    fun theUsersOwnProfileIsKeptAlsoAsTheProfileOfTheirNumberUntilForgotten() {
        val mine = Profile("37455555555").apply { firstName = "Me" }
        service.setMyProfile(mine)
        assertEquals("Me", service.myProfile!!.firstName)
        assertEquals("Me", service.getUserProfile("+37455555555")!!.displayName)

        service.setMyProfile(null)
        assertNull(service.myProfile)
    }
}
