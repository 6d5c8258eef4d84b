/*
 * Checks what application start leaves behind and how Telemetry follows it. After start, the
 * channel repository and trial manager are injected, an 8-hex-digit device id is written to
 * telemetry_id and mirrored in Telemetry.deviceId, and a provider named BC heads the security
 * provider list. A local TelemetryStub must then receive the app_start event in a single batch.
 * Saving a playlist config must turn host and user into a hashed account tag, and a second
 * onCreate must read the stored id back.
 */
package com.dorvivio.apptv

import com.dorvivio.apptv.data.model.PlaylistConfig
import com.dorvivio.apptv.util.Telemetry
import java.io.File
import java.security.MessageDigest
import java.security.Security
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.TelemetryStub

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startInjectsRecordsTheDeviceAndTagsTheAccount() {
        assertNotNull(app.channelRepo)
        assertNotNull(app.trialManager)
        val id = File(app.filesDir, "telemetry_id").readText()
        assertTrue(id.matches(Regex("[0-9a-f]{8}")))
        assertEquals(id, Telemetry.deviceId)
        assertEquals("BC", Security.getProviders()[0].name)

        // Port 0 lets the stub take any free port, and the system property points Telemetry at it
        // before flush sends anything.
        val stub = TelemetryStub.start(0, null)
        System.setProperty("apptv.telemetry.url", "http://127.0.0.1:${stub.port()}/telemetry/report")
        Telemetry.flush()
        // single() requires exactly one batch, holding the event queued during start.
        assertTrue(stub.batches().single().contains("\"type\":\"app_start\""))
        stub.stop()

        runBlocking { app.settingsStore.updateConfig(PlaylistConfig("P", "https://TV.Example.com/get", " bob ", "pw")) }
        // The expected tag is the first 10 hex characters of the SHA-256 of the lowercased URL
        // host and the trimmed username, joined by a bar. Saving the config must therefore
        // normalise both before hashing.
        val tag = MessageDigest.getInstance("SHA-256").digest("tv.example.com|bob".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(10)
        // The tag is set asynchronously after the config is saved, so the test polls rather than
        // asserting at once.
        waitFor { Telemetry.account == tag }

        // The next start reads the id back instead of making a new one.
        Telemetry.started = false
        app.onCreate()
        assertEquals(id, Telemetry.deviceId)
    }
}
