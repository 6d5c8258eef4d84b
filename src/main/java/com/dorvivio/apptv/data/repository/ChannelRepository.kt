/*
 * Fetches the saved provider's M3U playlist and XMLTV guide over HTTP and parses them into Channel
 * and EpgProgram lists. loadChannels builds the get.php URL from SettingsStore's config, publishes
 * the result to channels and returns it. loadPrograms returns the guide without keeping it.
 * rescheduleDaily replaces any earlier refresh job with a loop on the repository's own IO scope,
 * but only when a playlist is saved and the trial is still running or licensed. The companion's
 * parsers work only on the text they are given.
 */
package com.dorvivio.apptv.data.repository

import android.util.Xml
import com.dorvivio.apptv.data.model.Channel
import com.dorvivio.apptv.data.model.EpgProgram
import com.dorvivio.apptv.data.remote.StreamHttp
import java.io.IOException
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

/** The saved playlist's channels and guide, fetched from the provider. */
@Singleton
class ChannelRepository @Inject constructor(
    private val settings: SettingsStore,
    private val trial: TrialManager,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later reschedules can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The channels of the last successful load. */
    val channels = MutableStateFlow<List<Channel>>(emptyList())

    /** The scheduled daily refresh; null while none is scheduled. */
    @Volatile var dailyRefresh: Job? = null
        private set

    suspend fun loadChannels(): List<Channel> = withContext(Dispatchers.IO) {
        // The config is read once per call, so a changed config takes effect only on the next
        // load.
        val config = settings.config.first()
        // Spaces and trailing slashes are cut before get.php is added as a path segment. toHttpUrl
        // throws on a blank or non-http base, and that error reaches the caller.
        val url = config.baseUrl.trim().trimEnd('/').toHttpUrl().newBuilder()
            .addPathSegment("get.php")
            .addQueryParameter("username", config.username)
            .addQueryParameter("password", config.password)
            .addQueryParameter("type", "m3u_plus")
            .build()
        // channels changes only after the fetch and the parse both succeed, so a failed load keeps
        // the previous list.
        parseM3u(fetch(url.toString())).also { channels.value = it }
    }

    /** The XMLTV guide at the saved EPG URL. */
    suspend fun loadPrograms(): List<EpgProgram> = withContext(Dispatchers.IO) {
        parseXmltv(fetch(settings.epgUrl.first()))
    }

    /** Refreshes the channels once a day; no refresh without a saved playlist or a usable trial. */
    suspend fun rescheduleDaily() {
        // A later call replaces the loop rather than adding a second one.
        dailyRefresh?.cancel()
        dailyRefresh = null
        val trialStatus = trial.status.first()
        // Example: a trial that has ended without a licence returns here, leaving dailyRefresh
        // null.
        if (!settings.hasSavedConfig.first() || (trialStatus.ended && !trialStatus.licensed)) return
        dailyRefresh = scope.launch {
            while (isActive) {
                // The first reload comes one full day after scheduling, not at once.
                delay(DAY_MS)
                // A failed reload is dropped, and the loop tries again the next day.
                runCatching { loadChannels() }
            }
        }
    }

    /**
     * This is a blocking call. Both loaders call it inside Dispatchers.IO.
     */
    private fun fetch(url: String): String =
        StreamHttp.standard.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from ${response.request.url.host}")
            // The whole body is read into memory before parsing.
            response.body!!.string()
        }

    companion object {
        /**
         * This is 86,400,000 ms.
         */
        const val DAY_MS = 24L * 60 * 60 * 1000
        private val xmltvTime = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z")

        /** Channels of an M3U playlist: each #EXTINF line names the stream URL that follows it. */
        fun parseM3u(text: String): List<Channel> {
            val channels = ArrayList<Channel>()
            var info: String? = null
            // Lines are trimmed, so indented lines and CRLF endings still match.
            for (line in text.lineSequence().map { it.trim() }) {
                when {
                    // A second #EXTINF before any URL replaces the first, so the earlier entry is
                    // lost.
                    line.startsWith("#EXTINF") -> info = line
                    // Blank lines and other directives are skipped without clearing the pending
                    // info.
                    line.isEmpty() || line.startsWith("#") -> Unit
                    // A URL with no #EXTINF before it is ignored.
                    info != null -> {
                        val tvgId = Regex("tvg-id=\"([^\"]*)\"").find(info)?.groupValues?.get(1).orEmpty()
                        // Example: a URL ending in /1234.ts?token=x gives the id 1234, and a last
                        // segment with no dot is kept whole.
                        val id = line.substringBefore('?').substringAfterLast('/').substringBeforeLast('.')
                        // The name is the text after the last comma, so a name that contains a
                        // comma is cut short.
                        channels += Channel(id, info.substringAfterLast(',').trim(), line, tvgId)
                        info = null
                    }
                }
            }
            return channels
        }

        /** Programmes of an XMLTV guide. */
        fun parseXmltv(text: String): List<EpgProgram> {
            val parser = Xml.newPullParser()
            parser.setInput(text.reader())
            val programs = ArrayList<EpgProgram>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only programme start tags are read; all other elements are skipped.
                if (parser.eventType != XmlPullParser.START_TAG || parser.name != "programme") continue
                val channel = parser.getAttributeValue(null, "channel").orEmpty()
                // A missing or malformed start or stop throws and ends the whole parse.
                val start = OffsetDateTime.parse(parser.getAttributeValue(null, "start"), xmltvTime).toInstant()
                val stop = OffsetDateTime.parse(parser.getAttributeValue(null, "stop"), xmltvTime).toInstant()
                var title = ""
                // This reads up to the programme's own end tag. If there are several titles, the
                // last one wins, and a programme with no title gets an empty string.
                while (!(parser.next() == XmlPullParser.END_TAG && parser.name == "programme")) {
                    if (parser.eventType == XmlPullParser.START_TAG && parser.name == "title") title = parser.nextText()
                }
                programs += EpgProgram(channel, title, start, stop)
            }
            return programs
        }
    }
}
