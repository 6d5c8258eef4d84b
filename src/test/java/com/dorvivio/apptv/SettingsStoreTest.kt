/*
 * Covers SettingsStore through the app's shared instance: the playlist and SMB configs, trimmed
 * pins, recent lists, the app mode fallback, the last crash, playback settings and the TV
 * tunneling default, resume points and remembered sources. A reflective getter reaches the
 * DataStore behind the store. The tests use it to write a value the public setters would not, and
 * to read a key directly.
 */
package com.dorvivio.apptv

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.dorvivio.apptv.data.model.AppMode
import com.dorvivio.apptv.data.model.PlaybackSettings
import com.dorvivio.apptv.data.model.PlaylistConfig
import com.dorvivio.apptv.data.repository.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    /**
     * A getter, so every use reads app.settingsStore at call time.
     */
    private val store get() = app.settingsStore

    /**
     * getDataStore is a static method on SettingsStoreKt that takes the Context. It is invoked
     * with a null receiver and app as its argument.
     */
    @Suppress("UNCHECKED_CAST")
    private val raw: DataStore<Preferences>
        get() = Class.forName("com.dorvivio.apptv.data.repository.SettingsStoreKt")
            .getDeclaredMethod("getDataStore", Context::class.java).apply { isAccessible = true }
            .invoke(null, app) as DataStore<Preferences>

    @Test
    fun accountPinsListsAndModes() = runBlocking {
        store.updateConfig(PlaylistConfig("Home", "http://h", "u", "p"))
        assertEquals(PlaylistConfig("Home", "http://h", "u", "p"), store.config.first())
        assertTrue(store.hasSavedConfig.first())
        store.updateConfig(PlaylistConfig("Home", "http://h", "u", " "))
        // Only the password changed to blank, and hasSavedConfig turns false, so a blank password
        // counts as no saved config.
        assertFalse(store.hasSavedConfig.first())
        store.setSmbConfig("smb://nas/tv/", "me", "pw", v1 = true)
        assertEquals(SettingsStore.SmbConfig("smb://nas/tv/", "me", "pw", true), store.smbConfig.first())

        store.setAdminPin(" 1234 ")
        store.setAdultPin(" 99 ")
        assertEquals("1234" to "99", store.adminPin.first() to store.adultPin.first())
        // Adding the same id twice leaves one entry, and the VOD and series lists are kept apart
        // by their keys.
        repeat(2) { store.addRecent(store.keyRecentVod, "m1") }
        store.addRecent(store.keyRecentSeries, "s1")
        assertEquals(setOf("m1") to setOf("s1"), store.recentVod.first() to store.recentSeries.first())

        store.setAppMode(AppMode.VALS)
        assertEquals(AppMode.VALS, store.appMode.first())
        // An unknown stored name reads back as AppMode.TV instead of failing.
        raw.edit { it[store.keyAppMode] = "RADIO" }
        assertEquals(AppMode.TV, store.appMode.first())

        store.setLastCrash("boom")
        assertEquals("boom", store.lastCrash.first())
        // An empty crash summary is stored and read back as empty.
        store.setLastCrash("")
        assertEquals("", store.lastCrash.first())
    }

    @Test
    fun playbackDefaultsAndTheTelevisionTunnellingDefault() = runBlocking {
        // Read before any shadow is changed, an unsaved store matches PlaybackSettings().
        assertEquals(PlaybackSettings(), store.playbackSettings.first())
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
        activityManager.setMemoryClass(192)
        // The tunneling default depends on the TV mode type, memory class 192 and the
        // manufacturer: class 160 turns capableTvDefault off, and so does the manufacturer set
        // here even at 192.
        assertTrue(store.playbackSettings.first().tunneling)
        activityManager.setMemoryClass(160)
        assertFalse(store.capableTvDefault())
        activityManager.setMemoryClass(192)
        ShadowBuild.setManufacturer("Amazon")
        assertFalse(store.capableTvDefault())

        // Every field is moved off its default, so any field the store fails to save shows up as a
        // mismatch.
        val saved = PlaybackSettings(bufferSeconds = 30, maxRetries = 2, userAgent = "UA", tunneling = false,
            aggressiveAntiFreeze = true, liveStreamFormat = "m3u8", liveRewindEnabled = true, diagnostics = true)
        store.setPlaybackSettings(saved)
        assertEquals(saved, store.playbackSettings.first())
    }

    @Test
    fun resumePointsAndSourceMemory() = runBlocking {
        store.saveProgress("movie|1", 9_000, 600_000)
        // A 9_000 ms position is too early to be stored; 10_000 is kept and later saves overwrite
        // it.
        assertEquals(emptyMap<String, Long>(), store.readResumePoints())
        store.saveProgress("movie|1", 10_000, 600_000)
        store.saveProgress("movie|1", 20_000, 600_000)
        // A zero duration still stores the position, since there is no end to measure against.
        store.saveProgress("ep2", 30_000, 0)
        assertEquals(mapOf("movie|1" to 20_000L, "ep2" to 30_000L), store.readResumePoints())
        // 515 s of 600 s, 85 s before the end, counts as watched and removes the key.
        store.saveProgress("movie|1", 515_000, 600_000) // near the end: watched
        assertEquals(mapOf("ep2" to 30_000L), store.readResumePoints())
        store.saveProgress("ep2|b", 40_000, 0)
        // Keys are matched whole, so saving ep2 leaves ep2|b untouched.
        store.saveProgress("ep2", 50_000, 0) // leaves "ep2|b" as it is
        assertEquals(mapOf("ep2" to 50_000L, "ep2|b" to 40_000L), store.readResumePoints())

        store.rememberSource("ana", "http://a/1.m3u")
        store.rememberSource("ana", "http://a/2.m3u")
        store.rememberSource("bo", "list.m3u")
        store.rememberSource(" ", "https://c/3.m3u")
        // A later URL for the same name replaces the earlier one, and the blank name never enters
        // the map.
        assertEquals(mapOf("ana" to "http://a/2.m3u", "bo" to "list.m3u"), store.readSourceMemory())
        // keySourceM3u holds the last call's URL, even though that call's blank name kept it out
        // of the map.
        assertEquals("https://c/3.m3u", raw.data.first()[store.keySourceM3u])
    }
}
