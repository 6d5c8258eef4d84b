package com.dorvivio.apptv.data.remote

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** The app's HTTP clients for playlists, guides, telemetry and streams. */
object StreamHttp {
    val standard: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Gives up on a stalled connection sooner, so live playback retries instead of freezing. */
    val aggressive: OkHttpClient = standard.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()
}
