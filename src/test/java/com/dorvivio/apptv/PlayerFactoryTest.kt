/*
 * Checks how PlayerFactory builds players and tunes live playback. Settings pass through the
 * settings store before a player is created, so the saved values are what the factory reads.
 * Private internals are reached by reflection: the liveLoadControl method and the media source
 * factory's load error policy. The memory class set on the shadow ActivityManager decides the
 * device tier, and with it the live back buffer and the bounds of the buffer byte target.
 */
package com.dorvivio.apptv

import android.app.ActivityManager
import android.content.Context
import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.dorvivio.apptv.data.model.PlaybackSettings
import com.dorvivio.apptv.util.AudioSyncControl
import com.dorvivio.apptv.util.PlayerFactory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerFactoryTest {
    /**
     * A getter, so each use fetches the service again; the shadow calls below then change the same
     * manager the factory consults.
     */
    private val activityManager get() = app.getSystemService(ActivityManager::class.java)!!

    /**
     * liveLoadControl is private on the PlayerFactory object, so it is looked up by its parameter
     * types and invoked with the object as receiver.
     */
    private fun liveLoadControl(playback: PlaybackSettings) = PlayerFactory::class.java
        .getDeclaredMethod("liveLoadControl", Context::class.java, PlaybackSettings::class.java)
        .apply { isAccessible = true }.invoke(PlayerFactory, app, playback) as DefaultLoadControl

    @Test
    fun eachRoleBuildsAPlayerFromTheSavedSettings() {
        val playback = runBlocking {
            app.settingsStore.setPlaybackSettings(PlaybackSettings(aggressiveAntiFreeze = true, liveRewindEnabled = true))
            app.settingsStore.playbackSettings.first()
        }
        for (role in PlayerFactory.Role.entries) {
            // Every role, given tunneling, must keep it in the track selector parameters and use a
            // 30 s seek back step. Each player is released before the next is built.
            val player = PlayerFactory.create(app, playback, role, tunnelingEnabled = true, audioSync = AudioSyncControl(40))
            assertTrue((player.trackSelector as DefaultTrackSelector).parameters.tunnelingEnabled)
            assertEquals(30_000L, player.seekBackIncrement)
            player.release()
        }
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException here.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /** The retry count the player's media sources use, or null for Media3's default policy. */
    private fun retries(playback: PlaybackSettings, role: PlayerFactory.Role): Int? {
        val player = PlayerFactory.create(app, playback, role)
        // A null policy means the media source factory kept Media3's default, which retries then
        // reports as null.
        val policy = player.field("mediaSourceFactory")!!.field("loadErrorHandlingPolicy") as LoadErrorHandlingPolicy?
        player.release()
        return policy?.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA)
    }

    @Test
    fun liveRetriesFollowTheAntiFreezeMode() {
        // Live playback retries 6 times by default and 3 times in aggressive anti-freeze mode. A
        // movie player in that mode sets no policy of its own.
        assertEquals(6, retries(PlaybackSettings(), PlayerFactory.Role.LIVE))
        assertEquals(3, retries(PlaybackSettings(aggressiveAntiFreeze = true), PlayerFactory.Role.LIVE))
        assertEquals(null, retries(PlaybackSettings(aggressiveAntiFreeze = true), PlayerFactory.Role.MOVIE))
    }

    @Test
    fun liveKeepsABackBufferOnlyWithRewindOnAWellEquippedDevice() {
        shadowOf(activityManager).setMemoryClass(256)
        val rewind = PlaybackSettings(bufferSeconds = 30, liveRewindEnabled = true)
        // At memory class 256 with rewind on, the back buffer is 600_000_000 µs, which is 600 s.
        // It drops to zero with rewind off, or at class 128.
        assertEquals(600_000_000L, liveLoadControl(rewind).getBackBufferDurationUs(PlayerId.UNSET))
        assertEquals(0L, liveLoadControl(rewind.copy(liveRewindEnabled = false)).getBackBufferDurationUs(PlayerId.UNSET))
        shadowOf(activityManager).setMemoryClass(128) // low-spec
        assertEquals(0L, liveLoadControl(rewind).getBackBufferDurationUs(PlayerId.UNSET))
    }

    @Test
    fun liveItemsTargetTheBufferOnHlsOnlyAndTheByteTargetStaysInBounds() {
        val playback = PlaybackSettings(bufferSeconds = 45)
        // The uppercase extension with a query still counts as HLS. A 45 s setting gives a 30_000
        // ms target while 8 s gives 8_000 ms, so the target follows the setting up to a ceiling
        // that 45 s exceeds.
        assertEquals(30_000L, PlayerFactory.liveMediaItem("http://h/live.M3U8?token=1", playback).liveConfiguration.targetOffsetMs)
        assertEquals(8_000L, PlayerFactory.liveMediaItem("http://h/a.m3u8", playback.copy(bufferSeconds = 8)).liveConfiguration.targetOffsetMs)
        // A .ts path with m3u8 only in its query is not HLS: it gets no target offset and a
        // maximum speed of 1.
        val ts = PlayerFactory.liveMediaItem("http://h/101.ts?m3u8", playback).liveConfiguration
        assertEquals(C.TIME_UNSET, ts.targetOffsetMs)
        assertEquals(1f, ts.maxPlaybackSpeed)
        // Each memory class is paired with an upper bound in MiB. The byte target must stay
        // between 12 MiB and that bound.
        for ((memoryClass, cap) in listOf(128 to 24, 192 to 48, 512 to 96)) {
            shadowOf(activityManager).setMemoryClass(memoryClass)
            assertTrue(PlayerFactory.targetBufferBytesNow(activityManager) in 12 * 1024 * 1024..cap * 1024 * 1024)
        }
    }
}
