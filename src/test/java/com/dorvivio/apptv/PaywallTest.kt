/*
 * Drives the trial gate through the main activity. A fresh trial opens home with seven days left,
 * and buying without a connected billing client only sets a message. A trial start eight days back
 * leaves trial as the only route. There, a restore that finds nothing sets the not-found message
 * and stays put, while a restore with an owned licence marks the status licensed and replaces the
 * stack with home.
 */
package com.dorvivio.apptv

import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import com.dorvivio.apptv.data.repository.trialStore
import com.dorvivio.apptv.ui.trial.TrialStatus
import com.dorvivio.apptv.ui.trial.TrialViewModel
import com.dorvivio.apptv.ui.trial.restoreLicense
import com.dorvivio.apptv.ui.trial.restorePurchases
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    @Test
    fun runningTrialOpensHomeAndBuyingNeedsAConnectedClient() {
        // The pin is saved with spaces, and the model must expose it trimmed.
        runBlocking { app.settingsStore.setAdminPin(" 4321 ") }
        launchMain().use { scenario ->
            val activity = scenario.activity()
            assertEquals("home", activity.route)
            val model = ViewModelProvider(activity)[TrialViewModel::class.java]
            waitFor { model.status.value != null && model.adminPin.value == "4321" }
            assertEquals(TrialStatus(7, ended = false, licensed = false), model.status.value)
            model.buy(activity)
            assertEquals("Billing not connected", model.message.value)
        }
    }

    @Test
    fun endedTrialOpensThePaywallAndOnlyAnOwnedLicencePassesIt() {
        runBlocking {
            // Eight days in milliseconds before now is past the seven-day trial, so the status
            // reads ended with zero days.
            app.trialStore.edit { it[app.trialManager.keyStart] = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000 }
        }
        launchMain().use { scenario ->
            val activity = scenario.activity()
            assertEquals(listOf("trial"), activity.stack)
            val model = ViewModelProvider(activity)[TrialViewModel::class.java]
            waitFor { model.status.value != null }
            assertEquals(TrialStatus(0, ended = true, licensed = false), model.status.value)
            // No Play Store here: nothing is owned.
            runBlocking { restorePurchases(model, "No purchase found") }
            assertEquals("No purchase found", model.message.value)
            // A condition that is already true lets queued main-looper work run once, so the route
            // check below would see any navigation the failed restore posted.
            waitFor { true }
            assertEquals("trial", activity.route)

            // owned = true takes the owned branch directly, so the licence is granted without any
            // billing client.
            runBlocking { restoreLicense(model, owned = true, notFoundMessage = "unused") }
            waitFor { activity.route == "home" }
            assertEquals(TrialStatus(0, ended = true, licensed = true), model.status.value)
            assertEquals(listOf("home"), activity.stack)
        }
    }
}
