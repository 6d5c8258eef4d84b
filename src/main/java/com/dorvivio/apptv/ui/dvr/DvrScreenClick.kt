package com.dorvivio.apptv.ui.dvr

import androidx.compose.runtime.MutableState

/* Click actions of the DVR screen; classId picks which one runs. */
@Suppress("UNCHECKED_CAST")
class DvrScreenClick(
    @JvmField val state: MutableState<*>,
    @JvmField val classId: Byte,
) : () -> Unit {
    override fun invoke() {
        when (classId.toInt()) {
            // The empty-list button: asks for the playlist setup.
            28 -> (state as MutableState<Boolean>).value = true
        }
    }
}
