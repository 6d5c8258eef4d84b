package com.dorvivio.apptv

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper

/** The application Robolectric created from the manifest (Hilt has injected it). */
val app: AppTvApplication get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper until [done] holds, for at most 10 s. */
fun waitFor(done: () -> Boolean) {
    repeat(200) {
        if (done()) return
        ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
    assertTrue("timed out", done())
}

fun ActivityScenario<MainActivity>.activity(): MainActivity {
    var activity: MainActivity? = null
    onActivity { activity = it }
    return activity!!
}

val MainActivity.route: String? get() = runCatching { navController.currentDestination?.route }.getOrNull()

/** The routes on the back stack, bottom first. */
val MainActivity.stack: List<String> get() = navController.currentBackStack.value.mapNotNull { it.destination.route }

/** Launches MainActivity and waits until its launcher has moved on. */
fun launchMain(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also { s -> waitFor { s.activity().route.let { it != null && it != "launcher" } } }
