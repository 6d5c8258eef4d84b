package com.dorvivio.apptv.util

import android.content.Context

import com.dorvivio.apptv.data.remote.StreamHttp

import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Structured telemetry events.
 *
 * Every [log] call is cheap: writes a JSON event into an in-memory queue.
 * Every 120 s (20 s in [verbose] mode) a coroutine POSTs up to [FLUSH_AT]
 * events to the backend at /telemetry/report. On failure the batch is
 * re-queued, with a cap of [QUEUE_CAP] events.
 *
 * The device ID is a hashed Settings.Secure.ANDROID_ID (anonymous) so you can
 * correlate multiple reports from the same device without revealing identity.
 */
object Telemetry {
    const val FLUSH_EVERY_MS = 120_000L
    /** Flush interval in [verbose] mode. */
    private const val FLUSH_EVERY_VERBOSE_MS = 20_000L
    private const val FLUSH_AT = 100
    private const val QUEUE_CAP = 300
    /** The backend; the system property apptv.telemetry.url points runs at another one. */
    private val ENDPOINT: String get() = System.getProperty("apptv.telemetry.url", "https://backend.example/telemetry/report")

    private val queue = ConcurrentLinkedQueue<JSONObject>()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile var started = false
    /** High-rate mode: flushes more often. */
    @Volatile var verbose: Boolean = false
    /** SHA-256 of ANDROID_ID (or "unknown" if we cannot read it). */
    @Volatile var deviceId: String = "unknown"
    /** Optional account tag for server-side correlation. */
    @Volatile var account: String? = null

    fun init(context: Context) {
        // Only the first call derives the device ID and starts the flush loop; later calls return
        // at once.
        if (started) return
        started = true
        // Keeps the first 16 hex characters (64 bits) of the digest. A null ANDROID_ID is hashed
        // as the string "unknown"; an exception yields "unknown" itself.
        deviceId = runCatching {
            val raw = android.provider.Settings.Secure.getString(
                context.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID,
            ) ?: "unknown"
            java.security.MessageDigest.getInstance("SHA-256")
                .digest(raw.toByteArray())
                .joinToString("") { "%02x".format(it) }
                .take(16)
        }.getOrDefault("unknown")
        scope.launch {
            while (true) {
                // verbose is read on each cycle, so a change takes effect after the current delay
                // ends.
                delay(if (verbose) FLUSH_EVERY_VERBOSE_MS else FLUSH_EVERY_MS)
                flush()
            }
        }
    }

    fun setAccount(host: String?, username: String?) {
        // Either value being null or blank clears the tag.
        account = if (host.isNullOrBlank() || username.isNullOrBlank()) null else "$host|$username"
    }

    fun log(event: String, data: Map<String, Any?> = emptyMap()) {
        // Any exception while building the event drops that event silently.
        runCatching {
            val obj = JSONObject().apply {
                put("ts", System.currentTimeMillis())
                put("device", deviceId)
                put("type", event)
                put("heapMb", ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024*1024)).toInt())
                put("heapMaxMb", (Runtime.getRuntime().maxMemory() / (1024*1024)).toInt())
                account?.let { put("acct", it) }
                // Null values are dropped before conversion.
                put("data", JSONObject(data.filterValues { it != null }))
            }
            queue.add(obj)
            // Cap it to avoid unbounded growth.
            while (queue.size > QUEUE_CAP) queue.poll()
        }
    }

    /** Sends one batch of queued events. */
    fun flush() {
        if (queue.isEmpty()) return
        val batch = JSONArray()
        // At most 100 events per flush; the rest wait for the next cycle.
        while (batch.length() < FLUSH_AT) {
            val next = queue.poll() ?: break
            batch.put(next)
        }
        val result = runCatching {
            val req = Request.Builder()
                .url(ENDPOINT)
                .post(batch.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // execute blocks, so flush belongs off the main thread. An HTTP error status counts as
            // a failure too, so that batch is re-queued.
            StreamHttp.standard.newCall(req).execute().use { check(it.isSuccessful) { "HTTP ${it.code}" } }
        }
        // On failure push back into the queue (best-effort) and continue.
        if (result.isFailure) {
            // Re-queued events go to the tail, so the trim below drops events waiting at the head
            // first.
            for (i in 0 until batch.length()) queue.add(batch.getJSONObject(i))
            // Trim to cap to avoid runaway queue when backend is down.
            while (queue.size > QUEUE_CAP) queue.poll()
        }
    }
}
