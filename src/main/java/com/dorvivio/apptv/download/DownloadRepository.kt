package com.dorvivio.apptv.download

import android.content.Context
import com.dorvivio.apptv.data.local.AppDatabase
import java.io.File

object DownloadRepository {
    /** Deletes the finished downloads whose expiry has passed, files included; keeps the rest. */
    suspend fun purgeExpired(context: Context) {
        val dao = AppDatabase.get(context).downloads()
        val expired = dao.expired(System.currentTimeMillis())
        expired.forEach { File(it.filePath).delete() }
        dao.delete(expired)
    }
}
