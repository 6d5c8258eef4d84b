package com.dorvivio.apptv

import android.app.Application
import android.content.Context
import android.os.Looper
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.dorvivio.apptv.billing.Licensing
import com.dorvivio.apptv.data.repository.TrialManager
import com.dorvivio.apptv.util.Telemetry
import dagger.hilt.android.HiltAndroidApp
import java.io.File
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@HiltAndroidApp(Application::class)
class AppTvApplication : Hilt_AppTvApplication(), coil.ImageLoaderFactory {

    /** Injected by Hilt before the body of onCreate runs. */
    @Inject lateinit var channelRepo: com.dorvivio.apptv.data.repository.ChannelRepository
    @Inject lateinit var settingsStore: com.dorvivio.apptv.data.repository.SettingsStore
    @Inject lateinit var trialManager: TrialManager

    override fun onCreate() {
        super.onCreate()
        // Once licensing confirms a purchase, mark this install as licensed.
        Licensing.licensedCallback = {
            CoroutineScope(Dispatchers.IO).launch {
                runCatching { trialManager.setLicensed() }
            }
        }
        Licensing.init(this)
        // ---- Telemetry (anonymous device id) ----
        if (!Telemetry.started) {
            // The flag is set before any work, so a failure below never causes a second start.
            Telemetry.started = true
            // Short random id kept in app storage across launches.
            Telemetry.deviceId = runCatching {
                val idFile = File(filesDir, "telemetry_id")
                if (idFile.exists()) {
                    idFile.readText().trim()
                } else {
                    // The first 8 characters of a UUID string are all hex with no dash. Later
                    // launches read this file back instead of making a new id.
                    UUID.randomUUID().toString().take(8).also { idFile.writeText(it) }
                }
            }.getOrDefault("unknown")
            Telemetry.log("app_start", mapOf(
                "model" to "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}",
                "api" to android.os.Build.VERSION.SDK_INT,
                "app" to "2.0.0-beta25",
                "flavor" to "play",
                // Distinguish weak Fire Sticks (low-RAM heap tier) from decent devices.
                "lowSpec" to (android.os.Build.MANUFACTURER.equals("Amazon", true) || run {
                    val am = getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
                    // memoryClass is in megabytes.
                    am.isLowRamDevice || am.memoryClass <= 160
                }),
                // TV vs phone/tablet.
                "tv" to ((getSystemService(Context.UI_MODE_SERVICE) as android.app.UiModeManager).currentModeType ==
                    android.content.res.Configuration.UI_MODE_TYPE_TELEVISION)
            ))
            Telemetry.scope.launch {
                // This flushes every 2 minutes for the life of the process.
                while (true) { kotlinx.coroutines.delay(Telemetry.FLUSH_EVERY_MS); Telemetry.flush() }
            }
        }
        // Anonymous account tag: a short hash of the playlist host and username.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                // The collection never completes, so the tag is recomputed on every config change.
                settingsStore.config.collect { c ->
                    Telemetry.account = runCatching {
                        val host = c.baseUrl.trim().lowercase()
                            .removePrefix("https://").removePrefix("http://").substringBefore('/')
                        java.security.MessageDigest.getInstance("SHA-256")
                            .digest("$host|${c.username.trim()}".toByteArray())
                            .joinToString("") { "%02x".format(it) }.take(10)
                    }.getOrNull()
                }
            }
        }
        // Wipe any finished downloads past their expiry at startup (files included).
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { com.dorvivio.apptv.download.DownloadRepository.purgeExpired(this@AppTvApplication) }
        }
        // One-time migration: seal older plaintext secrets into the encrypted blob.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { settingsStore.migrateSecretsOnce() }
        }
        // Daily channel refresh (no-op when disabled / no playlist / trial expired).
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { channelRepo.rescheduleDaily() }
        }
        // Last-resort crash trail: write the uncaught exception to a local file, save a
        // short summary, report it to telemetry, then hand it on to the previous handler.
        val prevHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                java.io.File(getExternalFilesDir(null), "last-crash.txt")
                    .writeText(android.util.Log.getStackTraceString(e))
                // Innermost cause; stops at a cause that refers to itself.
                val root = generateSequence(e) { cur -> cur.cause?.takeIf { it !== cur } }.last()
                // First frame of the root cause inside the app's own package.
                val site = root.stackTrace.firstOrNull { it.className.startsWith("com.dorvivio.apptv") }
                    ?.let { " @ ${it.fileName}:${it.lineNumber}" }.orEmpty()
                // The handler is synchronous and the process is about to die, so the save must
                // block.
                runBlocking { com.dorvivio.apptv.util.Crashes.saveLatest(this@AppTvApplication, "$root$site") }
            }
            runCatching {
                Telemetry.log("crash", java.util.Collections.singletonMap("summary", "${e.javaClass.simpleName}: ${e.message}"))
                // The network is barred on the main thread, so the send runs on an IO thread.
                runBlocking(Dispatchers.IO) { Telemetry.flush() }
            }
            // Chaining to the earlier handler keeps the normal crash handling. It runs last so the
            // local files and telemetry are written before the process ends.
            prevHandler?.uncaughtException(t, e)
        }
        // ANR watchdog: a background thread pings the main thread every second. If no
        // pong arrives within ~4s, the main thread is blocked — write the main thread's
        // stack trace to a file and report it as a telemetry event.
        val main = android.os.Handler(android.os.Looper.getMainLooper())
        Thread {
            val pong = java.util.concurrent.atomic.AtomicBoolean(true)
            while (true) {
                // A failure in one round, such as a file write, is swallowed so the watchdog
                // thread keeps looping.
                runCatching {
                    Thread.sleep(1000)
                    // A new ping is posted only after the previous pong arrived, so a blocked main
                    // thread never has more than one pending post queued behind it.
                    if (pong.getAndSet(false)) main.post { pong.set(true) }
                    // A stall is reported about 4 to 5 seconds after the ping, and again on every
                    // round it persists.
                    Thread.sleep(4000)
                    if (!pong.get()) {
                        val trace = Looper.getMainLooper().thread.stackTrace.joinToString("\n") { "  at $it" }
                        java.io.File(getExternalFilesDir(null), "anr-trace.txt").writeText("ANR suspected\n$trace")
                        Telemetry.log("anr", mapOf("suspected" to true))
                        Telemetry.flush()
                    }
                }
            }
        }.apply { isDaemon = true; name = "anr-watchdog" }.start()
        // Crypto provider: re-register full BouncyCastle as the top-priority provider.
        runCatching {
            java.security.Security.removeProvider("BC")
            // Position 1 puts this provider ahead of the platform ones. The name is removed first
            // because insertProviderAt does nothing when a provider with the same name is already
            // installed.
            java.security.Security.insertProviderAt(org.bouncycastle.jce.provider.BouncyCastleProvider(), 1)
        }
    }

    /** Image loader with crossfade + memory/disk cache — used by Coil AsyncImage (logos/posters). */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .allowRgb565(true) // less bitmap RAM
        .crossfade(true)
        .respectCacheHeaders(false)
        .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.20).build() }
        .diskCache {
            DiskCache.Builder()
                .directory(cacheDir.resolve("images"))
                .maxSizePercent(0.0)
                .maxSizeBytes(256L * 1024 * 1024) // cap so it never fills storage
                .build()
        }
        .build()
}
