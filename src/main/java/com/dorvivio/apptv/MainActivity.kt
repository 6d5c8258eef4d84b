/*
 * Hosts the app's navigation in a dark Material theme, with a NavHost that starts at the launcher
 * route. The launcher waits for TrialManager's first status, then goes to the paywall if the trial
 * has ended without a licence, and to home otherwise. Home shows a button for each AppSection
 * after HOME, and each of those routes shows only its name. The paywall shows the trial state with
 * buy and restore buttons, and moves on to home once the status turns licensed. MainActivity's
 * navigation options come from MainActivityLambda bodies chosen by number.
 */
package com.dorvivio.apptv

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dorvivio.apptv.data.repository.TrialManager
import com.dorvivio.apptv.ui.common.AppSection
import com.dorvivio.apptv.ui.trial.TrialViewModel
import com.dorvivio.apptv.ui.trial.restorePurchases
import com.dorvivio.apptv.ui.viewer.ViewerChannelsViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

/** The start: a NavHost whose launcher sends the install to home, or to the paywall once its trial has ended. */
class MainActivity : Hilt_MainActivity() {
    /**
     * Launcher reads this, so it must be injected before the launcher route composes, or the
     * lateinit read throws.
     */
    @Inject lateinit var trialManager: TrialManager

    /** The controller of the NavHost that setContent shows. */
    lateinit var navController: NavHostController
        /**
         * Only onCreate's composition assigns it, and reading it before setContent has composed
         * throws.
         */
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lazy delegate gives the activity-scoped view model, which outlives configuration
        // changes, and Paywall receives it.
        val trial: TrialViewModel by viewModels()
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize()) {
                    // rememberNavController returns the same controller across recompositions, and
                    // also keeps navController pointing at it.
                    val nav = rememberNavController().also { navController = it }
                    NavHost(nav, startDestination = "launcher") {
                        composable("launcher") { Launcher(nav) }
                        composable("home") { Home(nav) }
                        // Every section route gets a placeholder screen that shows only its route
                        // name.
                        for (section in sectionRoutes) composable(section) { Screen { Text(section) } }
                        composable("trial") { Paywall(nav, trial) }
                    }
                }
            }
        }
    }

    @Composable
    private fun Launcher(nav: NavHostController) {
        // The status starts at null until the flow emits, so the launcher shows its title and
        // waits instead of picking a route.
        val status by trialManager.status.collectAsState(null)
        Screen { lambda1(currentComposer, 0) }
        // The effect is keyed on status, so it reruns for each new status, and a null status
        // returns without navigating.
        LaunchedEffect(status) {
            val s = status ?: return@LaunchedEffect
            // Example: ended true with licensed false goes to trial. An ended trial that is
            // licensed, or a trial still running, goes to home.
            if (s.ended && !s.licensed) nav.navigate("trial", options(1)) else nav.navigate("home", options(2))
        }
    }

    @Composable
    private fun Home(nav: NavHostController) {
        // The live channels and what is on now load as the app opens.
        viewModels<ViewerChannelsViewModel>().value
        Screen {
            lambda2(currentComposer, 0)
            // drop(1) skips HOME, and ordinal - 1 maps each remaining section onto sectionRoutes.
            // For example, LIVE_BROWSER is ordinal 1, so it reads index 0, which is livebrowser.
            for (section in AppSection.entries.drop(1)) {
                Button({ goToSection(nav, section) }) { Text(sectionRoutes[section.ordinal - 1]) }
            }
        }
    }

    @Composable
    private fun Paywall(nav: NavHostController, trial: TrialViewModel) {
        // The status can be null, and then no trial line is drawn.
        val status by trial.status.collectAsState()
        val message by trial.message.collectAsState()
        // The string is read here because stringResource is composable and the restore coroutine
        // can't call it.
        val notFound = stringResource(R.string.trial_restore_not_found)
        Screen {
            lambda3(currentComposer, 0)
            // The day count appears only while the trial runs; once it has ended, TrialManager
            // reports 0 days anyway.
            status?.let { Text(if (it.ended) stringResource(R.string.trial_ended) else stringResource(R.string.trial_days_left, it.daysLeft)) }
            Button({ trial.buy(this@MainActivity) }) { Text(stringResource(R.string.trial_buy)) }
            // The restore runs in the view model's scope, so leaving this screen does not cancel
            // it. Only clearing the view model does.
            Button({ trial.viewModelScope.launch { restorePurchases(trial, notFound) } }) { Text(stringResource(R.string.trial_restore)) }
            message?.let { Text(it) }
        }
        // Once a purchase or restore marks the install licensed, the paywall moves on to home.
        LaunchedEffect(status) { if (status?.licensed == true) nav.navigate("home", options(3)) }
    }

    @Composable
    private fun Screen(content: @Composable () -> Unit) {
        Column(Modifier.padding(48.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
    }

    private companion object {
        /**
         * The list is indexed by AppSection ordinal minus one, so it must keep the order of the
         * sections after HOME. Its entries are also the NavHost route names.
         */
        val sectionRoutes = listOf("livebrowser", "movies", "series", "sports", "dvr")

        /** One of MainActivityLambda's navigation option bodies. */
        fun options(classId: Int): NavOptionsBuilder.() -> Unit = { MainActivityLambda(classId.toByte())(this) }
    }
}
