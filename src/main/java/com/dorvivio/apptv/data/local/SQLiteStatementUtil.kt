package com.dorvivio.apptv.data.local

import androidx.sqlite.SQLiteStatement

/** Column lookups for the query bodies, handed on to Room's own. */
object SQLiteStatementUtil {
    fun getColumnIndexOrThrow(stmt: SQLiteStatement, name: String): Int =
        androidx.room.util.getColumnIndexOrThrow(stmt, name)
}
