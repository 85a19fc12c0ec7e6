/*
 * Checks which drawable AvatarImageView ends up with for a key. A profile synced without a photo
 * gets a BitmapDrawable not made from the default resource, while a key that matches no profile
 * keeps ic_default_contact_avatar. Each load waits for the background work and then drains the
 * main looper, so the image is set before it is read.
 */
package com.zalrebex.project.core.utils

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import res.DrawableRes
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AvatarImageViewTest {
    private fun load(key: String): AvatarImageView {
        val view = AvatarImageView(RuntimeEnvironment.getApplication())
        view.setDefaultImageResId(DrawableRes.ic_default_contact_avatar)
        view.loadAvatar(key)
        // Waiting on an empty task sent to mainExecutor2 gives the avatar lookup queued before it
        // time to finish. get throws after 5 seconds instead of hanging the test.
        com.zalrebex.project.MainApplication.mainExecutor2.submit {}.get(5, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    @Test
    fun aKnownUserWithoutPhotoShowsTheInitialAndAnUnknownOneTheDefaultImage() {
        ZangiProfileServiceImpl.getInstance().updateProfileFromSync("Ani", "Petrosyan", "", "+37433333333")

        // The key is the synced number without its leading plus sign.
        val known = load("37433333333")
        assertTrue(known.drawable is BitmapDrawable)
        assertNotEquals(DrawableRes.ic_default_contact_avatar, shadowOf(known.drawable).createdFromResId)

        val unknown = load("37499999999")
        assertEquals(DrawableRes.ic_default_contact_avatar, shadowOf(unknown.drawable).createdFromResId)
    }
}
