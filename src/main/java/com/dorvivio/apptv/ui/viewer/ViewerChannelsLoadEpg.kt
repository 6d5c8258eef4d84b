/*
 * Loads channels, then a background map of what airs now per tvg-id. Loading is set before and
 * cleared after the attempt even when it fails.
 */
package com.dorvivio.apptv.ui.viewer

import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Best-effort: map channel tvg-id -> the channel's NOW program. */
internal suspend fun loadNowByTvgId(model: ViewerChannelsViewModel) {
        // Any failure keeps the previous map rather than clearing it.
        val nowMap = runCatching {
            val programs = model.repo.loadPrograms()
            val now = Instant.now()
            // associateBy keeps the last live program when several share one tvg-id.
            programs
                .filter { it.isLiveAt(now) }
                .associateBy { it.channelTvgId }
        }.getOrDefault(model.nowByTvgId.value)
        model.nowByTvgId.value = nowMap
}

internal suspend fun loadEpgChannels(model: ViewerChannelsViewModel) {
    val error = model.error
    val loading = model.loading
    loading.value = true
    error.value = null
    runCatching { model.repo.loadChannels() }
        .onFailure { error.value = it.message ?: "Failed to load channels" }
    model.loading.value = false
    // Load NOW programs in background after channels appear.
    model.viewModelScope.launch(Dispatchers.Default) { loadNowByTvgId(model) }
}
