/*
 * A JUnit entry point run by Robolectric that starts the app on a 960×540 landscape television
 * configuration with native graphics. It points the stored playlist and EPG settings at a provider
 * URL taken from a system property, then launches MainActivity. After a fixed settling time it
 * saves a PNG of the window and prints the route, where the password is kept, and the channel,
 * on-now and error figures from ViewerChannelsViewModel. It flushes Telemetry last.
 */
package com.dorvivio.apptv

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvivio.apptv.data.model.PlaylistConfig
import com.dorvivio.apptv.ui.viewer.ViewerChannelsViewModel
import com.dorvivio.apptv.util.Telemetry
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Not a test: the README's start command. Starts the app as Android would (the application from
 * the manifest, then MainActivity) against the stand-ins from stubs/, whose provider URL comes in
 * the system property apptv.provider, then writes target/first-screen.png and prints the route.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AppLauncher {
    @Test
    fun launch() {
        val app = ApplicationProvider.getApplicationContext<AppTvApplication>()
        // Without -Dapptv.provider, the default is port 8081 on localhost; the credentials are
        // fixed to demo/demo.
        val provider = System.getProperty("apptv.provider", "http://127.0.0.1:8081")
        runBlocking {
            app.settingsStore.updateConfig(PlaylistConfig("Demo", provider, "demo", "demo"))
            app.settingsStore.setEpgUrl("$provider/xmltv.php?username=demo&password=demo")
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
            scenario.onActivity { activity ->
                val viewer = ViewModelProvider(activity)[ViewerChannelsViewModel::class.java]
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory, and the output stream throws if
                // no target folder exists there.
                File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("route: ${activity.navController.currentDestination?.route}")
                // When secrets is null, or it lacks the iptv_password key, the line reports plain
                // DataStore.
                println("password kept in: ${if (app.settingsStore.secrets?.contains("iptv_password") == true) "the encrypted store" else "plain DataStore"}")
                println("channels: ${app.channelRepo.channels.value.size}, on now: ${viewer.nowByTvgId.value.size}, error: ${viewer.error.value}")
            }
        }
        // The flush runs after the scenario has closed.
        Telemetry.flush()
        println("screenshot: target/first-screen.png")
    }
}
