/*
 * Robolectric tests that run the viewer's channel and guide loading against a ProviderStub on a
 * local port, which serves the playlist and guide from stubs/data to user demo with password demo.
 * viewerWith stores the playlist config and EPG URL in settingsStore and launches MainActivity. It
 * then takes ViewerChannelsViewModel from the activity, and the tests poll that model's flows with
 * waitFor.
 */
package com.dorvivio.apptv

import androidx.lifecycle.ViewModelProvider
import com.dorvivio.apptv.data.model.Channel
import com.dorvivio.apptv.data.model.PlaylistConfig
import com.dorvivio.apptv.ui.viewer.ViewerChannelsViewModel
import com.dorvivio.apptv.ui.viewer.selectChannel
import java.nio.file.Path
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ProviderStub

@RunWith(RobolectricTestRunner::class)
class ViewerChannelsTest {
    private val provider = ProviderStub.start(0, Path.of("stubs/data/playlist.m3u"), Path.of("stubs/data/guide.xml"), "demo", "demo")
    private val base = "http://127.0.0.1:${provider.address.port}"

    @After
    fun stop() = provider.stop(0)

    private fun viewerWith(password: String): ViewerChannelsViewModel {
        runBlocking {
            // Only the playlist password varies, and the EPG URL always carries the correct
            // credentials. Both are stored before launchMain starts the activity.
            app.settingsStore.updateConfig(PlaylistConfig("Demo", base, "demo", password))
            app.settingsStore.setEpgUrl("$base/xmltv.php?username=demo&password=demo")
        }
        return ViewModelProvider(launchMain().activity())[ViewerChannelsViewModel::class.java]
    }

    @Test
    fun channelsLoadAndOnlyProgrammesOnNowAreMapped() {
        val viewer = viewerWith("demo")
        waitFor { viewer.nowByTvgId.value.isNotEmpty() }
        assertEquals(listOf("101", "102", "103"), app.channelRepo.channels.value.map { it.id })
        assertEquals("demo.news1", app.channelRepo.channels.value[0].tvgId)
        assertEquals(mapOf("demo.news1" to "Rolling News One", "demo.news2" to "Rolling News Two", "demo.news3" to "Rolling News Three"),
            viewer.nowByTvgId.value.mapValues { it.value.title })
        assertNull(viewer.error.value)
        assertFalse(viewer.loading.value)

        // The selection is stored even when the caller's scope is cancelled mid-way.
        runBlocking {
            launch(start = CoroutineStart.UNDISPATCHED) { selectChannel(viewer, Channel("102", "Two", "u")) }.cancel()
        }
        // The write can finish after the launch is cancelled, so the test polls the store until it
        // reads 102.
        waitFor { runBlocking { app.settingsStore.lastChannelId.first() } == "102" }
    }

    @Test
    fun aWrongPasswordGivesTheErrorAndClearsLoading() {
        val viewer = viewerWith("wrong")
        waitFor { viewer.error.value != null }
        // ProviderStub answers 401 when the password does not match, and the message names only
        // the host.
        assertEquals("HTTP 401 from 127.0.0.1", viewer.error.value)
        assertFalse(viewer.loading.value)
    }
}
