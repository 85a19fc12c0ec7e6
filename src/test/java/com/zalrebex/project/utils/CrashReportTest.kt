/*
 * Checks CrashReport's two routes to the server. An uncaught exception seen after
 * startDetectCrashes is kept in the crash_reports shared preferences and sent later by
 * sendCrashToServer. sendException sends at once. In each test the default handler is saved, a
 * no-op one is put in its place, startDetectCrashes is called, and the crash is fed by hand
 * through whatever handler is then installed. The saved handler is put back afterwards. The tests
 * fix the order in which the server receives the two reports.
 */
package com.zalrebex.project.utils

import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Crash reports reach the app's server (the server stand-in). */
@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    @get:Rule
    val server = TestServer()

    @Test
    fun aCrashIsKeptAndReportedAtTheNextStartAndAnErrorAtOnce() {
        val crash = IllegalStateException("broken")
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        CrashReport.startDetectCrashes()
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        Thread.setDefaultUncaughtExceptionHandler(handler)

        CrashReport.sendCrashToServer()
        // The report is a map whose type, msg and stack keys are compared below.
        waitFor("the crash report") { server.server.crashReports.isNotEmpty() }
        val kept = RuntimeEnvironment.getApplication().getSharedPreferences("crash_reports", 0)
        // Sending also removes the stack kept under last_crash_stack, so a later send has nothing
        // to report.
        waitFor("the kept crash to go") { kept.getString("last_crash_stack", null) == null }
        val report = server.server.crashReports.single()
        assertEquals(CrashReportType.crash.value, report["type"])
        assertEquals("broken", report["msg"])
        assertTrue(report["stack"]!!.contains("IllegalStateException"))

        CrashReport.sendException(IllegalArgumentException("odd"))
        waitFor("the error report") { server.server.crashReports.size == 2 }
        assertEquals("odd", server.server.crashReports[1]["msg"])
        // A second sendCrashToServer 300 ms later adds no report, so the list stays broken
        // followed by odd.
        CrashReport.sendCrashToServer()
        Thread.sleep(300)
        assertEquals(listOf("broken", "odd"), server.server.crashReports.map { it["msg"] })
    }

    @Test
    fun anErrorReportedBeforeTheKeptCrashIsSentLeavesTheCrashToBeReported() {
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        CrashReport.startDetectCrashes()
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("broken"))
        Thread.setDefaultUncaughtExceptionHandler(handler)

        CrashReport.sendException(IllegalArgumentException("odd"))
        waitFor("the error report") { server.server.crashReports.isNotEmpty() }
        // The 300 ms pause lets the error's send finish first, so the server gets odd and then the
        // kept crash, broken.
        Thread.sleep(300)
        CrashReport.sendCrashToServer()
        waitFor("the crash report") { server.server.crashReports.size == 2 }
        assertEquals(listOf("odd", "broken"), server.server.crashReports.map { it["msg"] })
    }
}
