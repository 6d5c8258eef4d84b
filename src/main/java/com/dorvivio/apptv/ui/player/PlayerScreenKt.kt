package com.dorvivio.apptv.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.res.stringResource
import com.dorvivio.apptv.R

object PlayerScreenKt {
    /** The label of the empty-channel message's button. */
    @JvmField
    val emptyChannelsAction: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.empty_channels_action)) }
}

/** Whether the player screen is showing. */
object PlayerVisibility {
    @Volatile @JvmField var playerVisible = false
}

/* Effect results of the player screen; classId picks what dispose does. */
class PlayerEffectResult(@JvmField val classId: Byte) : DisposableEffectResult {
    override fun dispose() {
        when (classId.toInt()) {
            // The player screen has left: it is no longer visible.
            2 -> PlayerVisibility.playerVisible = false
        }
    }
}
