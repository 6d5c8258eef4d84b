/*
 * Exercises the crash trail and the main-thread watchdog that application start installs, against
 * a TelemetryStub made for each test instance. In the crash test, onCreate must wrap a handler
 * that is already installed. The exception must still reach that handler, and it must also leave a
 * trace file, a cause summary in the settings store and a crash event. The ANR test only waits for
 * the watchdog to send its event and write its trace file.
 */
package com.dorvivio.apptv

import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.TelemetryStub

@RunWith(RobolectricTestRunner::class)
class CrashTrailTest {
    /**
     * As a field initialiser, this runs before each test body, so every test gets a fresh stub and
     * the property already names its port.
     */
    private val stub = TelemetryStub.start(0, null).also {
        System.setProperty("apptv.telemetry.url", "http://127.0.0.1:${it.port()}/telemetry/report")
    }

    @Test
    fun uncaughtExceptionLeavesItsTrailThenReachesTheEarlierHandler() {
        val earlier = ArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> earlier += e }
        app.onCreate() // installs the trail over the handler above
        // join waits until the thread and its whole handler chain have finished before anything is
        // asserted.
        Thread { throw IllegalStateException("boom", RuntimeException("root cause")) }.apply { start(); join() }

        assertEquals("boom", earlier.single().message)
        assertTrue(File(app.getExternalFilesDir(null), "last-crash.txt").readText().contains("IllegalStateException: boom"))
        val summary = runBlocking { app.settingsStore.lastCrash.first() }
        // The summary names the cause rather than the thrown exception, plus the file and line
        // where that cause was created, which is inside this test.
        assertTrue(summary, summary.matches(Regex("java.lang.RuntimeException: root cause @ CrashTrailTest.kt:\\d+")))
        assertTrue(stub.batches().any { "\"crash\"" in it && "IllegalStateException: boom" in it })
    }

    /**
     * The body polls up to 150 times at 100 ms, about 15 seconds, and stops as soon as a batch
     * containing an anr event has arrived.
     */
    @Test
    fun blockedMainThreadWritesAnAnrTrace() {
        // The main looper isn't run, so the watchdog's ping stays unanswered; the event is sent last.
        repeat(150) { if (stub.batches().none { "\"anr\"" in it }) Thread.sleep(100) }
        assertTrue(stub.batches().any { "\"anr\"" in it })
        assertTrue(File(app.getExternalFilesDir(null), "anr-trace.txt").readText().startsWith("ANR suspected"))
    }
}
