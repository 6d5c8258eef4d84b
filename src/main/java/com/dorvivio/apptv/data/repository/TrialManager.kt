/*
 * Computes the trial status from a preferences DataStore. On each emission it records the start
 * time if none is stored, then derives the days left, whether the seven-day trial has ended, and
 * the licensed flag. setLicensed sets that flag, which makes status emit again with licensed true.
 */
package com.dorvivio.apptv.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dorvivio.apptv.ui.trial.TrialStatus
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * There is one DataStore for the trial file per process, and this delegate must stay the only one
 * opened with that name.
 */
internal val Context.trialStore: DataStore<Preferences> by preferencesDataStore(name = "trial")

/** The free trial, kept on the device: its start is recorded at first use. */
@Singleton
class TrialManager @Inject constructor(@ApplicationContext private val context: Context) {
    val keyStart = longPreferencesKey("trial_start")
    val keyLicensed = booleanPreferencesKey("licensed")

    val status: Flow<TrialStatus> = context.trialStore.data.map { p ->
        val now = System.currentTimeMillis()
        // The edit keeps any start that was already written, so racing first reads can't move it.
        // The write also triggers a further emission that uses the stored start.
        val start = p[keyStart] ?: now.also { context.trialStore.edit { it[keyStart] = it[keyStart] ?: now } }
        val used = now - start
        val total = TimeUnit.DAYS.toMillis(TRIAL_DAYS)
        // A clock set back before the recorded start doesn't give the days back.
        val ended = used !in 0 until total
        // The days round up. After 1 hour used, 6 days 23 hours remain, which shows as 7. After 6
        // days 1 hour used, the display shows 1.
        val daysLeft = if (ended) 0 else TimeUnit.MILLISECONDS.toDays(total - used + TimeUnit.DAYS.toMillis(1) - 1)
        TrialStatus(daysLeft.toInt(), ended, licensed = p[keyLicensed] == true)
    }

    suspend fun setLicensed() {
        context.trialStore.edit { it[keyLicensed] = true }
    }

    companion object {
        const val TRIAL_DAYS = 7L
    }
}
