package com.dorvivio.apptv.data.model

import java.time.Instant

/** The provider account the user saved: where the playlist is and who signs in. */
data class PlaylistConfig(
    val playlistName: String = "",
    val baseUrl: String = "",
    val username: String = "",
    val password: String = "",
)

/** Player settings; the defaults are the ones SettingsStore.playbackSettings falls back to. */
data class PlaybackSettings(
    val autoNext: Boolean = false,
    val bufferSeconds: Int = 15,
    val maxRetries: Int = 5,
    val stallTimeoutSeconds: Int = 20,
    val formatFallback: Boolean = true,
    val wifiLock: Boolean = false,
    val userAgent: String = "",
    val videoOutput: String = "auto",
    val aggressiveAntiFreeze: Boolean = false,
    val matchFrameRate: Boolean = false,
    val tunneling: Boolean = false,
    val liveStreamFormat: String = "ts",
    val showStats: Boolean = false,
    val diagnostics: Boolean = false,
    val liveRewindEnabled: Boolean = false,
)

enum class AppMode { TV, CINE_SERIES, VALS }

/** A live channel of the saved playlist. */
data class Channel(val id: String, val name: String, val streamUrl: String, val tvgId: String = "")

data class Episode(val id: String, val season: Int, val episodeNum: Int)

data class CatalogItem(val id: String)

/** One programme of the XMLTV guide. */
data class EpgProgram(val channelTvgId: String, val title: String, val start: Instant, val stop: Instant) {
    /** On air from its start until (not including) its stop. */
    fun isLiveAt(instant: Instant): Boolean = !instant.isBefore(start) && instant.isBefore(stop)
}
