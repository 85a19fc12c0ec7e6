/*
 * Checks two helpers. highlightText colours each case-insensitive match, and under the ar
 * qualifier, localeFormatNumber gives Arabic-Indic digits and OrientationManager mirrors frames.
 */
package com.zalrebex.project.utils

import android.text.style.ForegroundColorSpan
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.managers.OrientationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ProjectUtilsTest {

    @Test
    fun everyMatchOfTheSearchKeyIsColouredWhateverItsCase() {
        val text = ProjectUtils.highlightText("Anna and ANNabel", "ann")!!
        val spans = text.getSpans(0, text.length, ForegroundColorSpan::class.java)
        // ann matches 0..3 in the first word and 9..12 in the last word. The middle word and has a
        // single n, so it does not match.
        assertEquals(listOf(0 to 3, 9 to 12), spans.map { text.getSpanStart(it) to text.getSpanEnd(it) })
        assertNull(ProjectUtils.highlightText(null, "ann"))
    }

    @Test
    @Config(qualifiers = "ar")
    fun inArabicDigitsAreArabicAndFramesAreMirrored() {
        assertEquals("+٣٧٤ ١٠", ProjectUtils.localeFormatNumber("+374 10"))
        assertTrue(OrientationManager.isRtl())
        // The mirrored x is 100 - (10 + 30) = 60 inside the 100-wide parent, and y stays at 5.
        val mirrored = OrientationManager.getOrientedFrame(CGRect(10f, 5f, 30f, 20f), CGRect(0f, 0f, 100f, 50f))
        assertEquals(60f, mirrored.minX)
        assertEquals(5f, mirrored.minY)
    }
}
