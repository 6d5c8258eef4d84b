package com.dorvivio.apptv.util

import android.content.Context
import com.dorvivio.apptv.data.repository.SettingsStore

object Crashes {
    /** Keeps [text], the summary of the latest crash, where SettingsStore.lastCrash reads it. */
    suspend fun saveLatest(context: Context, text: String) {
        SettingsStore(context.applicationContext).setLastCrash(text)
    }
}
