/*
 * Checks AppDatabase's query methods against rows inserted with raw SQL through the open helper.
 * It also checks that the playlist row reader fails on a table lacking a column. The expected
 * results encode each query's ordering and filtering: favorites by descending rank, playlists by
 * name, the five newest recent channels, recordings by descending start, and only scheduled or
 * recording entries as active.
 */
package com.dorvivio.apptv

import androidx.sqlite.driver.AndroidSQLiteDriver
import androidx.sqlite.execSQL
import com.dorvivio.apptv.data.local.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    @Test
    fun queriesAnswerFromTheAppDatabase() = runBlocking {
        val db = AppDatabase.get(app)
        val sql = db.openHelper.writableDatabase
        // The second column decides the order: b=3, c=2, a=1 must come back as b, c, a, so
        // favoriteChannelIds sorts descending on it.
        sql.execSQL("INSERT INTO favorites VALUES ('a', 1), ('b', 3), ('c', 2)")
        sql.execSQL("INSERT INTO playlists (name, baseUrl, username, password, m3u, epgUrl) VALUES " +
            "('Zed', 'http://z', 'u', 'p', 1, ''), ('Alpha', 'http://a', 'u', 'p', 0, 'http://a/epg')")
        // Seven rows with rising second values; recentChannelIds returns only the top five, c7
        // down to c3.
        for (i in 1..7) sql.execSQL("INSERT INTO recent_channels VALUES (?, ?)", arrayOf<Any>("c$i", i))
        for ((start, status) in listOf(10 to "SCHEDULED", 30 to "DONE", 20 to "RECORDING", 40 to "FAILED")) {
            sql.execSQL("INSERT INTO recordings (channelId, channelName, streamUrl, title, startMs, endMs, status, " +
                "filePath, sizeBytes, error, repeatMode, seekIndex, durationMs, audioOffsetMs) " +
                "VALUES ('c', 'C', 'http://s', 't', ?, 0, ?, NULL, 0, NULL, 'NONE', '', 0, 2147483648)", arrayOf<Any>(start, status))
        }

        assertEquals(listOf("b", "c", "a"), db.favoriteChannelIds())
        // The stored 1 and 0 read back as true and false, and Alpha before Zed shows the list is
        // sorted by name.
        assertEquals(listOf("Alpha" to false, "Zed" to true), db.playlists().map { it.name to it.m3u })
        assertEquals(listOf("c7", "c6", "c5", "c4", "c3"), db.recentChannelIds())
        val recordings = db.recordings()
        assertEquals(listOf(40L, 30L, 20L, 10L), recordings.map { it.startMs })
        assertNull(recordings[0].filePath)
        assertNull(recordings[0].error)
        // The rows store audioOffsetMs as 2147483648, one past Int.MAX_VALUE. Read into an Int
        // field, it wraps to Int.MIN_VALUE.
        assertEquals(Int.MIN_VALUE, recordings[0].audioOffsetMs)
        assertEquals(setOf("SCHEDULED", "RECORDING"), db.activeRecordings().map { it.status }.toSet())
    }

    @Test
    fun aMissingColumnFailsBeforeAnyRowIsRead() {
        val connection = AndroidSQLiteDriver().open(":memory:")
        // The table leaves out the epgUrl column, and a row is present. MainActivityLambda(9) must
        // still throw IllegalArgumentException when the column is looked up.
        connection.execSQL("CREATE TABLE playlists (id INTEGER, name TEXT, baseUrl TEXT, username TEXT, password TEXT, m3u INTEGER)")
        connection.execSQL("INSERT INTO playlists VALUES (1, 'a', 'b', 'c', 'd', 1)")
        assertThrows(IllegalArgumentException::class.java) { MainActivityLambda(9)(connection) }
        connection.close()
    }
}
