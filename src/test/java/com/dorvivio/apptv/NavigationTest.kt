/*
 * Launches the main activity and checks its injected fields, its start route and back stack, and
 * that Hilt's factory can build TrialViewModel. It also checks that the saved-state holder turns
 * invalid once the scenario closes. Navigating to a section, even twice, must leave only home
 * beneath it, and going home must clear the rest. The navOptions built by MainActivityLambda ids 0
 * to 7 are checked for pop-up target, inclusiveness, single top and saved state.
 */
package com.dorvivio.apptv

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.navOptions
import com.dorvivio.apptv.ui.common.AppSection
import com.dorvivio.apptv.ui.trial.TrialViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @Test
    fun mainActivityIsInjectedAndHoldsItsSavedStateOnlyWhileAlive() {
        val scenario = launchMain()
        val activity = scenario.activity()
        assertTrue(activity.injected)
        assertEquals(app.trialManager, activity.trialManager)
        assertEquals("home", activity.route)
        assertEquals(listOf("home"), activity.stack) // the launcher is gone
        // Hilt's factory builds the @HiltViewModel classes.
        ViewModelProvider(activity)[TrialViewModel::class.java]
        val holder = activity.savedStateHandleHolder!!
        assertFalse(holder.isInvalid)
        scenario.close()
        assertTrue(holder.isInvalid)
    }

    @Test
    fun eachSectionSitsDirectlyAboveHomeAndHomePopsBack() {
        launchMain().use { scenario ->
            val activity = scenario.activity()
            // Indexed by ordinal, so this list must follow AppSection's declaration order with
            // HOME first; drop(1) skips HOME.
            val routes = listOf("home", "livebrowser", "movies", "series", "sports", "dvr")
            for (section in AppSection.entries.drop(1)) {
                // The second identical call must not push a duplicate entry for the same section.
                goToSection(activity.navController, section)
                goToSection(activity.navController, section)
                assertEquals(listOf("home", routes[section.ordinal]), activity.stack)
            }
            goToSection(activity.navController, AppSection.HOME)
            assertEquals(listOf("home"), activity.stack)
        }
    }

    @Test
    fun navigationOptionBodies() {
        fun options(id: Int) = navOptions { MainActivityLambda(id.toByte())(this) }
        // These ids pop the launcher route inclusively, so the launcher leaves the stack.
        for (id in listOf(1, 2, 4, 6)) {
            assertEquals("launcher", options(id).popUpToRoute)
            assertTrue(options(id).isPopUpToInclusive())
        }
        for (id in listOf(3, 5)) {
            // Ids 3 and 5 pop up by id 0 inclusively rather than by route.
            assertEquals(0, options(id).popUpToId)
            assertTrue(options(id).isPopUpToInclusive())
        }
        val toHome = options(0)
        assertEquals("home", toHome.popUpToRoute)
        // Id 0 pops to home but keeps it, launches single top and saves no state.
        assertTrue(toHome.shouldLaunchSingleTop() && !toHome.isPopUpToInclusive() && !toHome.shouldPopUpToSaveState())
        // Id 7 sets no pop-up target, which reads as -1, and no single top.
        assertEquals(-1, options(7).popUpToId)
        assertFalse(options(7).shouldLaunchSingleTop())
    }
}
