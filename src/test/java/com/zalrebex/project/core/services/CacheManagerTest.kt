/*
 * CacheManager keeps bitmaps by string key in a process-wide cache. This test runs under
 * Robolectric so that it can create real Bitmap objects. It adds bitmaps, reads them back through
 * both getters, and then removes them, first one at a time and then all at once.
 */
package com.zalrebex.project.core.services

import android.graphics.Bitmap
import com.zalrebex.project.core.utils.CacheManager
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheManagerTest {
    @Test
    fun aCachedImageIsFoundByItsKeyUntilRemovedOrTheCacheIsCleared() {
        val avatar = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        CacheManager.addBitmap("jid80", avatar)
        CacheManager.addBitmap("PDF_1", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        // A null bitmap is accepted, and reading its key back gives null.
        CacheManager.addBitmap("none", null)

        assertSame(avatar, CacheManager.getBitmap("jid80"))
        // getBitmapFromMemCache returns a holder whose bitmap is the very instance that was added.
        assertSame(avatar, CacheManager.getBitmapFromMemCache("jid80")!!.bitmap)
        assertNull(CacheManager.getBitmap("none"))

        CacheManager.removeFromCache("jid80")
        assertNull(CacheManager.getBitmapFromMemCache("jid80"))
        // After this call, "PDF_1", which was never removed on its own, is gone as well.
        CacheManager.removeAllCache()
        assertNull(CacheManager.getBitmap("PDF_1"))
    }
}
