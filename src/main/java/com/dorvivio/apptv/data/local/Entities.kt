/*
 * Declares the five Room tables that AppDatabase lists. Favorites and recent channels are keyed by
 * channel id, so each channel has at most one row in each table. Playlists and recordings get a
 * generated id when inserted with id 0, and downloads are keyed by a string id the caller
 * supplies.
 */
package com.dorvivio.apptv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteEntity(@PrimaryKey val channelId: String, val addedAt: Long)

/**
 * Stores the provider sign-in, including the password, as an ordinary text column. An id left at 0
 * lets Room assign one on insert.
 */
@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val baseUrl: String,
    val username: String,
    val password: String,
    val m3u: Boolean,
    val epgUrl: String,
)

/**
 * lastWatchedAt is the time that recent channels can be ordered by.
 */
@Entity(tableName = "recent_channels")
data class RecentChannelEntity(@PrimaryKey val channelId: String, val lastWatchedAt: Long)

/** A DVR recording; status is SCHEDULED, RECORDING, DONE or FAILED. */
@Entity(tableName = "recordings")
data class RecordingEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val channelId: String,
    val channelName: String,
    val streamUrl: String,
    val title: String,
    val startMs: Long,
    val endMs: Long,
    val status: String,
    val filePath: String?,
    val sizeBytes: Long,
    val error: String?,
    val repeatMode: String,
    val seekIndex: String,
    val durationMs: Long,
    val audioOffsetMs: Int,
)

/** A file kept for offline viewing; a DONE download is deleted once expiresAt has passed. */
@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey val id: String,
    val filePath: String,
    val status: String,
    val expiresAt: Long,
)
