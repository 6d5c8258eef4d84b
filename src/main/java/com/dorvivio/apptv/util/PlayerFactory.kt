package com.dorvivio.apptv.util

import android.app.ActivityManager
import android.content.Context
import android.os.Build

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory

import com.dorvivio.apptv.data.model.PlaybackSettings
import com.dorvivio.apptv.data.remote.StreamHttp

/**
 * Builds ExoPlayer instances tuned per purpose:
 * - LIVE: buffer sized from the user's settings, optional back buffer for rewind.
 * - PREVIEW: Media3's default load control.
 * - MOVIE: 20 s minimum buffer, larger maximum on devices with enough memory.
 */
object PlayerFactory {

    /**
     * Selects the load control in create and the client and retry count for live loads.
     */
    enum class Role { LIVE, PREVIEW, MOVIE }

    fun create(
        context: Context,
        playback: PlaybackSettings,
        role: Role,
        cookies: DataSource.Factory? = null,
        tunnelingEnabled: Boolean = false,
        extractorsFactory: ExtractorsFactory? = null,
        headersCallback: ResolvingDataSource.Resolver? = null,
        audioSync: AudioSyncControl? = null,
    ): ExoPlayer {
        // With an audio sync control, the audio sink is routed through it.
        val renderers = if (audioSync != null)
            object : DefaultRenderersFactory(context) {
                // The audio sync wrapper is applied only when the default sink is non-null; a null
                // sink is passed through unchanged.
                override fun buildAudioSink(
                    context: Context,
                    enableFloatOutput: Boolean,
                    enableAudioTrackPlaybackParams: Boolean,
                ): AudioSink? =
                    super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams)
                        ?.let(audioSync::wrap)
            } else DefaultRenderersFactory(context)
        // If a decoder fails to initialise, the renderer tries the next decoder that supports the
        // format.
        renderers.setEnableDecoderFallback(true)
        renderers.setEnableAudioTrackPlaybackParams(true)

        // LIVE in aggressive anti-freeze mode uses the aggressive HTTP client;
        // everything else uses the standard one.
        val httpFactory = OkHttpDataSource.Factory(
            if (role == Role.LIVE && playback.aggressiveAntiFreeze) StreamHttp.aggressive
            else StreamHttp.standard
        ).setUserAgent(playback.userAgent)

        // A supplied cookies factory replaces the default one entirely, so the HTTP client choice
        // and user agent above apply only when cookies is null.
        var dataSourceFactory: DataSource.Factory = cookies ?: DefaultDataSource.Factory(context, httpFactory)
        // Optional per-request DataSpec resolver.
        if (headersCallback != null) {
            // The resolver wraps whichever factory was chosen, so it sees requests from both the
            // cookies and the default path.
            dataSourceFactory = ResolvingDataSource.Factory(dataSourceFactory, headersCallback)
        }

        // A supplied extractorsFactory is used as is; the CBR seeking and TS flags below apply
        // only to the default factory.
        val mediaSourceFactory = DefaultMediaSourceFactory(
            dataSourceFactory,
            extractorsFactory ?: DefaultExtractorsFactory()
                .setConstantBitrateSeekingEnabled(true)
                .setTsExtractorFlags(
                    DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                    DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS or
                    DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM
                )
                .setTsExtractorTimestampSearchBytes(1_880_000) // ~1.88 MB PTS scan (10,000 TS packets)
        ).apply {
            // Live segment loads: 3 retries in aggressive mode instead of 6.
            if (role == Role.LIVE) {
                val retries = if (playback.aggressiveAntiFreeze) 3 else 6
                setLoadErrorHandlingPolicy(
                    object : DefaultLoadErrorHandlingPolicy() {
                        // Overrides the retry count for every data type, including manifests and
                        // playlists, not only media segments.
                        override fun getMinimumLoadableRetryCount(dataType: Int): Int = retries
                    }
                )
            }
        }

        return ExoPlayer.Builder(context, renderers)
            .setMediaSourceFactory(mediaSourceFactory)
            .setTrackSelector(
                DefaultTrackSelector(context).apply {
                    // Without the flag the selector keeps its default parameters.
                    if (tunnelingEnabled) {
                        parameters = buildUponParameters()
                            .setTunnelingEnabled(true)
                            .build()
                    }
                }
            )
            .setLoadControl(
                when (role) {
                    Role.LIVE    -> PlayerFactory.liveLoadControl(context, playback)
                    Role.PREVIEW -> DefaultLoadControl()
                    Role.MOVIE   -> PlayerFactory.vodLoadControl(context)
                }
            )
            .setSeekBackIncrementMs(30_000)   // double-tap rewind 30 s
            .setSeekForwardIncrementMs(30_000) // double-tap forward 30 s
            .build()
    }

    /**
     * Live load control.
     *
     * The user-configurable `playback.bufferSeconds` sets the maximum buffer
     * (capped at 20 s on low-spec devices). The back buffer is only kept when
     * live rewind is enabled and the device is not low-spec.
     */
    private fun liveLoadControl(context: Context, playback: PlaybackSettings): LoadControl {
        val lowSpec = isLowSpec(context)
        // Example: bufferSeconds 45 gives 20_000 on low-spec and 45_000 otherwise. bufferSeconds
        // must be at least 5 (3 in aggressive mode), or the minimum falls below the rebuffer
        // threshold and the builder rejects the durations.
        val maxBufMs = (if (lowSpec) minOf(playback.bufferSeconds, 20) else playback.bufferSeconds) * 1000
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Back buffer of 10 minutes with memory class 256 MB or more, otherwise 4 minutes.
        val backBufMs = (if (am.memoryClass >= 256) 600_000 else 240_000)
        val retainBack = playback.liveRewindEnabled && !isLowSpec(context)

        // Aggressive mode starts and resumes playback with less buffered data.
        val playbackBufMs = if (playback.aggressiveAntiFreeze) 1_500 else 2_500
        val playbackRebufMs = if (playback.aggressiveAntiFreeze) 3_000 else 5_000

        // Minimum buffer: 20 s (10 s on low-spec), never above the maximum.
        val minBufMs = 20_000
        // Example: low-spec with bufferSeconds 8 gives min(10_000, 8_000) = 8_000.
        val effectiveMinMs = minOf(if (lowSpec) 10_000 else minBufMs, maxBufMs)

        // Low-spec devices get half the current target, but at least 12 MB.
        val targetBufferBytes = if (lowSpec) {
            // targetBufferBytesNow never returns less than 12 MB, so half can drop to 6 MB; the
            // floor restores 12 MB.
            maxOf(12 * 1024 * 1024, targetBufferBytesNow(am) / 2)
        } else {
            targetBufferBytesNow(am)
        }

        // Prioritising time means loading continues up to the minimum duration even after the byte
        // target is reached.
        val builder = DefaultLoadControl.Builder().setBufferDurationsMs(
            effectiveMinMs,
            maxBufMs,
            playbackBufMs,
            playbackRebufMs,
        ).setTargetBufferBytes(targetBufferBytes)
            .setPrioritizeTimeOverSizeThresholds(true)
        if (retainBack) {
            // The back buffer is kept from the preceding keyframe, so a rewind can decode without
            // reloading.
            builder.setBackBuffer(backBufMs, true)
        }
        return builder.build()
    }

    /** Amazon devices and devices with little memory (a heap class of 160 MB or less). */
    private fun isLowSpec(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return Build.MANUFACTURER.equals("Amazon", ignoreCase = true) || am.isLowRamDevice || am.memoryClass <= 160
    }

    private fun vodLoadControl(context: Context): LoadControl {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Smaller maximum buffer on Amazon devices and low-memory devices.
        val lowMemory = Build.MANUFACTURER.equals("Amazon", ignoreCase = true) ||
            am.isLowRamDevice || am.memoryClass <= 160
        val maxBufferMs = if (lowMemory) 60_000 else 180_000
        val targetBufferBytes = targetBufferBytesNow(am)
        // Time is not prioritised here, so reaching the byte target can stop loading before 20 s
        // are buffered.
        val builder = DefaultLoadControl.Builder().setBufferDurationsMs(
            20_000,
            maxBufferMs,
            1_500,
            5_000,
        ).setTargetBufferBytes(targetBufferBytes)
        return builder.build()
    }

    /** 45 % of the currently free heap, clamped between 12 MB and a memory-class based cap. */
    fun targetBufferBytesNow(am: ActivityManager): Int {
        val rt = Runtime.getRuntime()
        val maxHeap = (rt.maxMemory() / (1024L * 1024)).toInt()
        val usedHeap = ((rt.totalMemory() - rt.freeMemory()) / (1024L * 1024)).toInt()
        val memoryClass = am.memoryClass
        val freeHeapNow = (maxHeap - usedHeap).coerceAtLeast(0)
        // Computed in whole MB, then converted to bytes. Example: max heap 512, used 200, free
        // 312, so 312 * 45 / 100 = 140 MB, capped at 96 MB for memory class 256.
        val candidate = (freeHeapNow * 45 / 100) * 1024 * 1024
        val max = when {
            memoryClass >= 256 -> 96 * 1024 * 1024
            memoryClass >= 160 -> 48 * 1024 * 1024
            else -> 24 * 1024 * 1024
        }
        // Every cap is at least 24 MB, so the 12 MB floor never exceeds the upper bound.
        return candidate.coerceIn(12 * 1024 * 1024, max)
    }

    /**
     * The query string is ignored when checking for an .m3u8 path.
     */
    fun liveMediaItem(url: String, playback: PlaybackSettings): MediaItem {
        // Playback speed is pinned to 1.0× so the player never speeds up or
        // slows down to chase the live edge.
        val liveCfg = MediaItem.LiveConfiguration.Builder()
            .setMinPlaybackSpeed(1.00f)
            .setMaxPlaybackSpeed(1.00f)
        // HLS: target a live offset equal to the user's buffer, capped at 30 s.
        // Other formats keep the offset declared by the manifest.
        if (url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)) {
            // Example: bufferSeconds 45 gives a 30_000 ms target offset.
            liveCfg.setTargetOffsetMs(
                playback.bufferSeconds.coerceAtMost(30) * 1000L
            )
        }
        return MediaItem.Builder()
            .setUri(url)
            .setLiveConfiguration(liveCfg.build())
            .build()
    }

}
