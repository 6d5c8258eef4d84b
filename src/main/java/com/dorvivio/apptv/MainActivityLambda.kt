/*
 * Gathers many unrelated one-argument bodies behind a single Function1, and invoke switches on
 * classId to choose which body runs, casting arg0 to the type that body expects. Bodies 0 to 6 set
 * back-stack popping on a NavOptionsBuilder. Bodies 8 to 12 run SQL on an SQLiteConnection and map
 * each row into strings or entities. The rest read a field from a model object, trim or test a
 * string, or build a key. A classId that doesn't match the argument type throws
 * ClassCastException, and any unlisted id treats arg0 as a RecordingEntity.
 */
package com.dorvivio.apptv

import androidx.navigation.NavOptionsBuilder
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.dorvivio.apptv.data.local.PlaylistEntity
import com.dorvivio.apptv.data.local.RecordingEntity
import com.dorvivio.apptv.data.model.CatalogItem
import com.dorvivio.apptv.data.model.Channel
import com.dorvivio.apptv.data.model.Episode
import com.dorvivio.apptv.ui.catalog.CatalogCategory
import com.dorvivio.apptv.ui.player.PlayerEffectResult
import com.dorvivio.apptv.ui.player.PlayerVisibility

/* Several small lambda bodies in one class; classId picks which one runs. */
class MainActivityLambda(@JvmField val classId: Byte) : Function1<Any?, Any?> {
    /**
     * Returns Unit for the navigation bodies, a list for the query bodies and a plain value
     * otherwise, so callers must cast the result to what their classId produces.
     */
    override fun invoke(arg0: Any?): Any? {
        return when (this.classId.toInt()) {
            // These are the same options goToSection applies to non-home sections. Home stays on
            // the stack beneath the new screen, popped entries keep no saved state, and the top
            // entry is reused if it is already the target.
            0 -> {
                val builder = arg0 as NavOptionsBuilder
                builder.launchSingleTop = true
                builder.popUpTo("home") {
                    inclusive = false
                    saveState = false
                }
                Unit
            }
            // Pops everything up to and including the launcher route, so Back from the next screen
            // cannot return to the launcher. Bodies 2, 4 and 6 do exactly the same.
            1 -> {
                (arg0 as NavOptionsBuilder).popUpTo("launcher") { inclusive = true }
                Unit
            }
            2 -> {
                (arg0 as NavOptionsBuilder).popUpTo("launcher") { inclusive = true }
                Unit
            }
            // Pops up to the destination with id 0, inclusive; body 5 is identical.
            3 -> { (arg0 as NavOptionsBuilder).popUpTo(0) { inclusive = true }; Unit }
            4 -> {
                (arg0 as NavOptionsBuilder).popUpTo("launcher") { inclusive = true }
                Unit
            }
            5 -> { (arg0 as NavOptionsBuilder).popUpTo(0) { inclusive = true }; Unit }
            6 -> {
                (arg0 as NavOptionsBuilder).popUpTo("launcher") { inclusive = true }
                Unit
            }
            // Sets no options and leaves the builder unchanged.
            7 -> Unit
            // Returns favorite channel ids, newest addedAt first; an empty table gives an empty
            // list. The use block closes the statement even if stepping throws.
            8 -> run {
                (arg0 as SQLiteConnection).prepare("SELECT channelId FROM favorites ORDER BY addedAt DESC")
                    .use { stmt ->
                        val _result = ArrayList<String>()
                        // Each step advances one row, and column 0 is channelId because it is the
                        // only selected column.
                        while (stmt.step()) {
                            _result.add(stmt.getText(0))
                        }
                        _result
                    }
            }
            // Column indexes are looked up by name once, before the loop, so SELECT * works
            // whatever the column order, and a missing column throws before any row is read.
            9 -> run {
                (arg0 as SQLiteConnection).prepare("SELECT * FROM playlists ORDER BY name")
                    .use { stmt ->
                        val _cursorIndexOfId = getColumnIndexOrThrow(stmt, "id")
                        val _cursorIndexOfName = getColumnIndexOrThrow(stmt, "name")
                        val _cursorIndexOfBaseUrl = getColumnIndexOrThrow(stmt, "baseUrl")
                        val _cursorIndexOfUsername = getColumnIndexOrThrow(stmt, "username")
                        val _cursorIndexOfPassword = getColumnIndexOrThrow(stmt, "password")
                        val _cursorIndexOfM3u = getColumnIndexOrThrow(stmt, "m3u")
                        val _cursorIndexOfEpgUrl = getColumnIndexOrThrow(stmt, "epgUrl")
                        val _result = ArrayList<PlaylistEntity>()
                        while (stmt.step()) {
                            // The m3u column is stored as an integer: any nonzero value maps to
                            // true and 0 maps to false.
                            _result.add(
                                PlaylistEntity(id = stmt.getLong(_cursorIndexOfId), name = stmt.getText(_cursorIndexOfName), baseUrl = stmt.getText(_cursorIndexOfBaseUrl), username = stmt.getText(_cursorIndexOfUsername), password = stmt.getText(_cursorIndexOfPassword), m3u = stmt.getLong(_cursorIndexOfM3u)
                                    .toInt() != 0, epgUrl = stmt.getText(_cursorIndexOfEpgUrl))
                            )
                        }
                        _result
                    }
            }
            // Returns the ids of the most recently watched channels, newest first.
            10 -> run {
                (arg0 as SQLiteConnection).prepare("SELECT channelId FROM recent_channels ORDER BY lastWatchedAt DESC LIMIT ?")
                    .use { _stmt ->
                        var _argIndex = 1
                        // SQLite parameters are 1-based, so index 1 binds the single LIMIT
                        // placeholder. The cap is fixed at 5, so at most five ids come back.
                        _stmt.bindLong(_argIndex, 5L)
                        val _result = ArrayList<String>()
                        while (_stmt.step()) {
                            _result.add(_stmt.getText(0))
                        }
                        _result
                    }
            }
            // Reads every recording, latest start first, into RecordingEntity objects using the
            // same index-by-name mapping as body 9.
            11 -> run {
                (arg0 as SQLiteConnection).prepare("SELECT * FROM recordings ORDER BY startMs DESC")
                    .use { stmt ->
                        val _cursorIndexOfId = getColumnIndexOrThrow(stmt, "id")
                        val _cursorIndexOfChannelId = getColumnIndexOrThrow(stmt, "channelId")
                        val _cursorIndexOfChannelName = getColumnIndexOrThrow(stmt, "channelName")
                        val _cursorIndexOfStreamUrl = getColumnIndexOrThrow(stmt, "streamUrl")
                        val _cursorIndexOfTitle = getColumnIndexOrThrow(stmt, "title")
                        val _cursorIndexOfStartMs = getColumnIndexOrThrow(stmt, "startMs")
                        val _cursorIndexOfEndMs = getColumnIndexOrThrow(stmt, "endMs")
                        val _cursorIndexOfStatus = getColumnIndexOrThrow(stmt, "status")
                        val _cursorIndexOfFilePath = getColumnIndexOrThrow(stmt, "filePath")
                        val _cursorIndexOfSizeBytes = getColumnIndexOrThrow(stmt, "sizeBytes")
                        val _cursorIndexOfError = getColumnIndexOrThrow(stmt, "error")
                        val _cursorIndexOfRepeatMode = getColumnIndexOrThrow(stmt, "repeatMode")
                        val _cursorIndexOfSeekIndex = getColumnIndexOrThrow(stmt, "seekIndex")
                        val _cursorIndexOfDurationMs = getColumnIndexOrThrow(stmt, "durationMs")
                        val _cursorIndexOfAudioOffsetMs = getColumnIndexOrThrow(stmt, "audioOffsetMs")
                        val _result = ArrayList<RecordingEntity>()
                        while (stmt.step()) {
                            // Only filePath and error are checked with isNull, so they alone may
                            // be null. audioOffsetMs is read as a Long and narrowed with toInt, so
                            // a stored value outside the Int range wraps; for example, 2147483648
                            // becomes -2147483648.
                            _result.add(
                                RecordingEntity(id = stmt.getLong(_cursorIndexOfId), channelId = stmt.getText(_cursorIndexOfChannelId), channelName = stmt.getText(_cursorIndexOfChannelName), streamUrl = stmt.getText(_cursorIndexOfStreamUrl), title = stmt.getText(_cursorIndexOfTitle), startMs = stmt.getLong(_cursorIndexOfStartMs), endMs = stmt.getLong(_cursorIndexOfEndMs), status = stmt.getText(_cursorIndexOfStatus), filePath = if (stmt.isNull(_cursorIndexOfFilePath)) null else stmt.getText(_cursorIndexOfFilePath), sizeBytes = stmt.getLong(_cursorIndexOfSizeBytes), error = if (stmt.isNull(_cursorIndexOfError)) null else stmt.getText(_cursorIndexOfError), repeatMode = stmt.getText(_cursorIndexOfRepeatMode), seekIndex = stmt.getText(_cursorIndexOfSeekIndex), durationMs = stmt.getLong(_cursorIndexOfDurationMs), audioOffsetMs = stmt.getLong(_cursorIndexOfAudioOffsetMs)
                                    .toInt())
                            )
                        }
                        _result
                    }
            }
            // Uses the same mapping as body 11 but keeps only rows whose status is SCHEDULED or
            // RECORDING. There is no ORDER BY, so row order is whatever SQLite returns.
            12 -> run {
                (arg0 as SQLiteConnection).prepare("SELECT * FROM recordings WHERE status IN ('SCHEDULED','RECORDING')")
                    .use { stmt ->
                        val _cursorIndexOfId = getColumnIndexOrThrow(stmt, "id")
                        val _cursorIndexOfChannelId = getColumnIndexOrThrow(stmt, "channelId")
                        val _cursorIndexOfChannelName = getColumnIndexOrThrow(stmt, "channelName")
                        val _cursorIndexOfStreamUrl = getColumnIndexOrThrow(stmt, "streamUrl")
                        val _cursorIndexOfTitle = getColumnIndexOrThrow(stmt, "title")
                        val _cursorIndexOfStartMs = getColumnIndexOrThrow(stmt, "startMs")
                        val _cursorIndexOfEndMs = getColumnIndexOrThrow(stmt, "endMs")
                        val _cursorIndexOfStatus = getColumnIndexOrThrow(stmt, "status")
                        val _cursorIndexOfFilePath = getColumnIndexOrThrow(stmt, "filePath")
                        val _cursorIndexOfSizeBytes = getColumnIndexOrThrow(stmt, "sizeBytes")
                        val _cursorIndexOfError = getColumnIndexOrThrow(stmt, "error")
                        val _cursorIndexOfRepeatMode = getColumnIndexOrThrow(stmt, "repeatMode")
                        val _cursorIndexOfSeekIndex = getColumnIndexOrThrow(stmt, "seekIndex")
                        val _cursorIndexOfDurationMs = getColumnIndexOrThrow(stmt, "durationMs")
                        val _cursorIndexOfAudioOffsetMs = getColumnIndexOrThrow(stmt, "audioOffsetMs")
                        val _result = ArrayList<RecordingEntity>()
                        while (stmt.step()) {
                            _result.add(
                                RecordingEntity(id = stmt.getLong(_cursorIndexOfId), channelId = stmt.getText(_cursorIndexOfChannelId), channelName = stmt.getText(_cursorIndexOfChannelName), streamUrl = stmt.getText(_cursorIndexOfStreamUrl), title = stmt.getText(_cursorIndexOfTitle), startMs = stmt.getLong(_cursorIndexOfStartMs), endMs = stmt.getLong(_cursorIndexOfEndMs), status = stmt.getText(_cursorIndexOfStatus), filePath = if (stmt.isNull(_cursorIndexOfFilePath)) null else stmt.getText(_cursorIndexOfFilePath), sizeBytes = stmt.getLong(_cursorIndexOfSizeBytes), error = if (stmt.isNull(_cursorIndexOfError)) null else stmt.getText(_cursorIndexOfError), repeatMode = stmt.getText(_cursorIndexOfRepeatMode), seekIndex = stmt.getText(_cursorIndexOfSeekIndex), durationMs = stmt.getLong(_cursorIndexOfDurationMs), audioOffsetMs = stmt.getLong(_cursorIndexOfAudioOffsetMs)
                                    .toInt())
                            )
                        }
                        _result
                    }
            }
            // Removes leading and trailing whitespace; for example, "  abc " gives "abc".
            13 -> (arg0 as String).trim()
            // True for any non-empty string. A string of only spaces counts as non-empty unless
            // body 13 has trimmed it first.
            14 -> (arg0 as String).length > 0
            // Bodies 15 to 25 each return a single field of their argument. Bodies 15, 22 and 24
            // return the same season, 16, 23 and 25 the same episodeNum, and 18 and 20 the same
            // id.
            15 -> (arg0 as Episode).season
            16 -> (arg0 as Episode).episodeNum
            17 -> (arg0 as Channel).streamUrl
            18 -> (arg0 as CatalogItem).id
            19 -> (arg0 as CatalogCategory).name
            20 -> (arg0 as CatalogItem).id
            21 -> (arg0 as Episode).id
            22 -> (arg0 as Episode).season
            23 -> (arg0 as Episode).episodeNum
            24 -> (arg0 as Episode).season
            25 -> (arg0 as Episode).episodeNum
            // Prefixes the catalog id, so an item with id 42 yields "series:42".
            26 -> "series:" + (arg0 as CatalogItem).id
            27 -> {
                // Marks the player as visible; the returned dispose result runs when the effect leaves.
                PlayerVisibility.playerVisible = true
                PlayerEffectResult(2.toByte())
            }
            // Returns the channel id. The else branch below covers every other classId, including
            // negative ones, and like every branch it throws ClassCastException if arg0 has
            // another type.
            28 -> (arg0 as Channel).id
            else -> (arg0 as RecordingEntity).id
        }
    }
}
