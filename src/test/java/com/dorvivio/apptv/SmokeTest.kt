package com.dorvivio.apptv

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun starts() {
        val app = ApplicationProvider.getApplicationContext<AppTvApplication>()
        println("APP " + app.javaClass + " " + app.trialManager)
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
            s.onActivity { println("ROUTE " + it.route) }
        }
    }
}
