package com.mireto.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** The voice player's ExoPlayer listener — syncs [playing] and, on natural end
 *  (STATE_ENDED), rewinds and pauses the player and resets its position slider. */
class VoicePlayerListener(
    private val playing: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val pos: MutableFloatState,
) : Player.Listener {
    override fun onIsPlayingChanged(p: Boolean) {
        playing.value = p
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) {
            // Rewinding first means the next play starts from the beginning rather than at the
            // end.
            player.seekTo(0)
            player.pause()
            // Moves the slider back to match the rewound player.
            pos.floatValue = 0f
        }
    }
}
