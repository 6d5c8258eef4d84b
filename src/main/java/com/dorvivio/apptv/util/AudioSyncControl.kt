package com.dorvivio.apptv.util

import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink

/** Shifts audio against video by [offsetMs]; a positive offset makes the sound come later. */
class AudioSyncControl(@Volatile var offsetMs: Long = 0) {
    fun wrap(sink: AudioSink): AudioSink = object : ForwardingAudioSink(sink) {
        // The audio position is the player's clock, so moving it moves the video against the sound.
        override fun getCurrentPositionUs(sourceEnded: Boolean): Long {
            val position = super.getCurrentPositionUs(sourceEnded)
            return if (position == AudioSink.CURRENT_POSITION_NOT_SET) position else position + offsetMs * 1000
        }
    }
}
