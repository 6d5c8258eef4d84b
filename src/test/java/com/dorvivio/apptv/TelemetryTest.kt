/*
 * Checks Telemetry's batching and resending against a local TelemetryStub, and how init and
 * setAccount derive their values. Each flush sends at most one batch of 100 events. A batch that
 * fails, whether the backend is down or answers 404, goes back into a capped queue for later
 * flushes. init hashes ANDROID_ID into the device id, and setAccount clears the account unless
 * both values are usable.
 */
package com.dorvivio.apptv

import android.provider.Settings
import com.dorvivio.apptv.util.Telemetry
import java.security.MessageDigest
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.TelemetryStub

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    /**
     * Each call starts a stub on a free port and points the telemetry URL at it, replacing any
     * earlier setting.
     */
    private fun backend(): TelemetryStub = TelemetryStub.start(0, null).also {
        System.setProperty("apptv.telemetry.url", "http://127.0.0.1:${it.port()}/telemetry/report")
    }

    @Test
    fun eventsLeaveInBatchesOf100AndAFailedBatchIsRequeuedUnderTheCap() {
        var stub = backend()
        // Sends the start event on its own, so drop(1) below skips exactly that batch.
        Telemetry.flush() // the app_start event of this run
        Telemetry.setAccount("host", "user")
        // Null map values are left out, so event 0's data is just n.
        repeat(150) { Telemetry.log("tick", mapOf("n" to it, "dropped" to null)) }
        Telemetry.flush()
        Telemetry.flush()
        // The 150 events take two flushes: 100 then 50.
        val (first, second) = stub.batches().drop(1).map { JSONArray(it) }
        assertEquals(100 to 50, first.length() to second.length())
        val event = first.getJSONObject(0)
        assertEquals(listOf("tick", Telemetry.deviceId, "host|user"), listOf("type", "device", "acct").map { event.getString(it) })
        assertTrue(event.getLong("ts") > 0 && event.getInt("heapMaxMb") > 0 && event.has("heapMb"))
        assertEquals("{\"n\":0}", event.getJSONObject("data").toString())

        stub.stop() // the backend is down: the batch goes back into the queue
        repeat(350) { Telemetry.log("queued") }
        Telemetry.flush()
        stub = backend()
        // Only three batches of 100 arrive, so just 300 of the 350 queued events survive the
        // failed flush, and the fourth flush finds nothing to send.
        repeat(4) { Telemetry.flush() }
        assertEquals(listOf(100, 100, 100), stub.batches().map { JSONArray(it).length() })
        val url = System.getProperty("apptv.telemetry.url")
        System.setProperty("apptv.telemetry.url", "$url/gone") // answers 404: the batch is kept too
        Telemetry.log("kept")
        Telemetry.flush()
        System.setProperty("apptv.telemetry.url", url)
        Telemetry.flush()
        // The batch kept after the 404 is sent once the URL is restored, making a fourth batch.
        assertEquals(4, stub.batches().size)
        stub.stop()
    }

    @Test
    fun initHashesTheAndroidIdAndTheAccountNeedsBothValues() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "abc123")
        Telemetry.started = false
        Telemetry.init(app)
        val digest = MessageDigest.getInstance("SHA-256").digest("abc123".toByteArray()).joinToString("") { "%02x".format(it) }
        // The device id is the first 16 hex characters of the SHA-256 of ANDROID_ID.
        assertEquals(digest.take(16), Telemetry.deviceId)
        for ((host, user) in listOf(" " to "u", "h" to null, null to "u")) {
            // Setting a valid account first makes the null below come from clearing, not from a
            // previous null.
            Telemetry.setAccount("h", "u")
            Telemetry.setAccount(host, user)
            assertNull(Telemetry.account)
        }
        assertFalse(Telemetry.verbose)
    }
}
