/*
 * Keeps the viewer's channel-list state in flows for the error, the loading flag, and the
 * programme currently on for each tvg-id. Creating the view model starts loadEpgChannels in
 * viewModelScope, and each picked channel goes to selectChannel in that same scope. Both stop when
 * the view model is cleared.
 */
package com.dorvivio.apptv.ui.viewer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvivio.apptv.data.model.Channel
import com.dorvivio.apptv.data.model.EpgProgram
import com.dorvivio.apptv.data.repository.ChannelRepository
import com.dorvivio.apptv.data.repository.SettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The viewer's channel list: loads the channels and what is on now when created. */
@HiltViewModel
class ViewerChannelsViewModel @Inject constructor(
    val repo: ChannelRepository,
    val settings: SettingsStore,
) : ViewModel() {
    val error = MutableStateFlow<String?>(null)
    val loading = MutableStateFlow(false)
    val nowByTvgId = MutableStateFlow<Map<String, EpgProgram>>(emptyMap())

    init {
        // The load runs once per view model instance, so a configuration change that keeps the
        // instance does not reload.
        viewModelScope.launch { loadEpgChannels(this@ViewerChannelsViewModel) }
    }

    fun onChannelPicked(channel: Channel) {
        viewModelScope.launch { selectChannel(this@ViewerChannelsViewModel, channel) }
    }
}
