package com.dorvivio.apptv.ui.viewer

import com.dorvivio.apptv.data.model.Channel
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Saves the selection under [NonCancellable] so it completes even if the
 * calling scope is cancelled.
 */
internal suspend fun selectChannel(model: ViewerChannelsViewModel, channel: Channel) {
    withContext(NonCancellable) { persistLastChannel(model, channel) }
}

/**
 * Stores only the channel id; called directly, it runs in the caller's context and can be
 * cancelled.
 */
internal suspend fun persistLastChannel(model: ViewerChannelsViewModel, channel: Channel) {
    model.settings.setLastChannelId(channel.id)
}
