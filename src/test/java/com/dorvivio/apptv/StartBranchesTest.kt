/*
 * Covers branches decided at start: trial day counting and licensing, scheduling of the daily
 * refresh, purging of expired downloads, and moving saved passwords from DataStore into the
 * encrypted secrets store. Before each test the trial store is cleared and an empty PlaylistConfig
 * is saved. Each test therefore begins with a fresh trial and no playlist.
 */
package com.dorvivio.apptv

import androidx.datastore.preferences.core.edit
import com.dorvivio.apptv.data.local.AppDatabase
import com.dorvivio.apptv.data.local.DownloadEntity
import com.dorvivio.apptv.data.model.PlaylistConfig
import com.dorvivio.apptv.data.repository.SettingsStore
import com.dorvivio.apptv.data.repository.trialStore
import com.dorvivio.apptv.download.DownloadRepository
import com.dorvivio.apptv.ui.trial.TrialStatus
import java.io.File
import java.security.Security
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartBranchesTest {
    private val day = 24L * 60 * 60 * 1000

    @Before
    fun freshTrialAndNoPlaylist() = runBlocking {
        app.trialStore.edit { it.clear() } // the stores outlive each test within this JVM
        app.settingsStore.updateConfig(PlaylistConfig())
    }

    /**
     * Writes the trial start key directly, so any time can be set, including one in the future.
     */
    private fun startTrialAt(time: Long) = runBlocking { app.trialStore.edit { it[app.trialManager.keyStart] = time } }

    @Test
    fun trialRunsEndsAndOnlyTheLicenceReopensIt() = runBlocking {
        val trial = app.trialManager
        // With no start stored, the full seven days remain.
        assertEquals(TrialStatus(7, ended = false, licensed = false), trial.status.first())
        // Two days and one second ago leaves 5 days: seven minus the two whole days elapsed.
        startTrialAt(System.currentTimeMillis() - 2 * day - 1000)
        assertEquals(5, trial.status.first().daysLeft)
        startTrialAt(System.currentTimeMillis() - 8 * day)
        assertEquals(TrialStatus(0, ended = true, licensed = false), trial.status.first())
        // A start in the future reads as ended, not as extra days.
        startTrialAt(System.currentTimeMillis() + day) // a clock set back
        assertTrue(trial.status.first().ended)
        // Licensing leaves days and ended as they were and only sets licensed.
        trial.setLicensed()
        assertEquals(TrialStatus(0, ended = true, licensed = true), trial.status.first())
    }

    @Test
    fun dailyRefreshNeedsASavedPlaylistAndAUsableTrial() = runBlocking {
        val repo = app.channelRepo
        // Without a saved playlist, rescheduleDaily schedules nothing.
        repo.rescheduleDaily()
        assertNull(repo.dailyRefresh)
        app.settingsStore.updateConfig(PlaylistConfig("P", "http://127.0.0.1:9", "u", "p"))
        repo.rescheduleDaily()
        assertTrue(repo.dailyRefresh!!.isActive)
        startTrialAt(System.currentTimeMillis() - 8 * day)
        // The old job is kept so the test can check that rescheduling with an ended trial cancels
        // it.
        val previous = repo.dailyRefresh!!
        repo.rescheduleDaily()
        assertNull(repo.dailyRefresh)
        assertTrue(previous.isCancelled)
        app.trialManager.setLicensed()
        // A licence schedules the refresh again even though the trial has ended.
        repo.rescheduleDaily()
        assertNotNull(repo.dailyRefresh)
    }

    @Test
    fun purgeDeletesOnlyFinishedDownloadsPastTheirExpiry() = runBlocking {
        val now = System.currentTimeMillis()
        val files = (1..3).map { File(app.filesDir, "video$it.ts").apply { writeText("x") } }
        val db = AppDatabase.get(app).openHelper.writableDatabase
        db.execSQL("INSERT INTO downloads VALUES ('1', ?, 'DONE', ?)", arrayOf<Any>(files[0].path, now - 1))
        db.execSQL("INSERT INTO downloads VALUES ('2', ?, 'DONE', ?)", arrayOf<Any>(files[1].path, now + day))
        db.execSQL("INSERT INTO downloads VALUES ('3', ?, 'DOWNLOADING', ?)", arrayOf<Any>(files[2].path, now - 1))
        // Row 1 is DONE and past its time, so its file and row go. Row 2 is DONE but not yet due,
        // and row 3 is past due but still DOWNLOADING, so both stay.
        DownloadRepository.purgeExpired(app)
        assertEquals(listOf(false, true, true), files.map { it.exists() })
        // The cursor's count sizes the list, and each element advances the cursor by one row
        // before reading the id.
        val left = db.query("SELECT id FROM downloads ORDER BY id").use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        assertEquals(listOf("2", "3"), left)
    }

    @Test
    fun passwordsMoveToTheEncryptedStoreAndFallBackToDataStoreWithoutIt() = runBlocking {
        val store = app.settingsStore
        val keystore = Security.getProvider("AndroidKeyStore") // the stand-in from stubs/
        // With the AndroidKeyStore provider removed, the SettingsStore built next has no keystore.
        // secretPut returns false and passwords are kept in DataStore.
        Security.removeProvider(keystore.name)
        val plain = SettingsStore(app) // reads DataStore alone
        try {
            assertFalse(plain.secretPut("iptv_password", "x"))
            plain.updateConfig(PlaylistConfig("P", "http://h", "u", "legacy"))
            plain.setSmbConfig("smb://nas/tv/", "me", "smb-legacy", v1 = false)
        } finally {
            // The finally block restores the provider even if a call above throws, so the shared
            // store and later tests still have it.
            Security.addProvider(keystore)
        }
        assertNotNull(store.secrets)
        // After migration, the DataStore-only store reads empty passwords while the shared store
        // reads them from its secrets.
        store.migrateSecretsOnce()
        assertEquals("" to "", plain.config.first().password to plain.smbConfig.first().pass)
        assertEquals("legacy" to "smb-legacy", store.config.first().password to store.smbConfig.first().pass)
        store.updateConfig(PlaylistConfig("P", "http://h", "u", "new"))
        // A new password goes only to the secrets store, so the DataStore copy stays empty.
        assertEquals("", plain.config.first().password)
        assertTrue(store.hasSavedConfig.first())
    }
}
