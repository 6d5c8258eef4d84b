/*
 * Defines the app's Room database and its download DAO. The read helpers pass a number to query,
 * which runs that MainActivityLambda body on a read-only connection outside a transaction and
 * casts the result to the caller's type. get returns one instance per process, built with
 * double-checked locking.
 */
package com.dorvivio.apptv.data.local

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import com.dorvivio.apptv.MainActivityLambda

@Dao
interface DownloadDao {
    /**
     * Only DONE downloads match, and an expiresAt equal to now already counts as expired.
     */
    @Query("SELECT * FROM downloads WHERE status = 'DONE' AND expiresAt <= :now")
    suspend fun expired(now: Long): List<DownloadEntity>

    @Delete
    suspend fun delete(downloads: List<DownloadEntity>)
}

@Database(
    entities = [FavoriteEntity::class, PlaylistEntity::class, RecentChannelEntity::class,
        RecordingEntity::class, DownloadEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun downloads(): DownloadDao

    suspend fun favoriteChannelIds(): List<String> = query(8)
    suspend fun playlists(): List<PlaylistEntity> = query(9)
    suspend fun recentChannelIds(): List<String> = query(10)
    suspend fun recordings(): List<RecordingEntity> = query(11)
    suspend fun activeRecordings(): List<RecordingEntity> = query(12)

    /** Runs one of MainActivityLambda's query bodies on a read connection. */
    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> query(classId: Int): T =
        performSuspending(this, isReadOnly = true, inTransaction = false) { MainActivityLambda(classId.toByte())(it) } as T

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /**
         * The volatile read plus the second check inside synchronized make concurrent first
         * callers share one instance.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "apptv.db")
                .build().also { instance = it }
        }
    }
}
