package com.mireto.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.Media

/** Fetch the voice note as a playable source and start an ExoPlayer at the
 *  current speed; clears [busy] when done. */
private suspend fun loadVoicePlayer(
    ctx: android.content.Context,
    chatId: String,
    mediaId: String,
    speed: MutableFloatState,
    playing: MutableState<Boolean>,
    pos: MutableFloatState,
    player: MutableState<ExoPlayer?>,
    busy: MutableState<Boolean>
) {
    try {
        val s = Media.playable(ctx, MzApp.app.api, chatId, mediaId, "voice.m4a")
        val p = ExoPlayer.Builder(ctx).build()
        p.setMediaItem(MediaItem.fromUri(s))
        // Applies the speed chosen before loading finished.
        p.setPlaybackSpeed(speed.floatValue)
        p.prepare(); p.play()
        p.addListener(VoicePlayerListener(playing, p, pos))
        // Published only after setup succeeds, so a failure leaves player null.
        player.value = p
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
    } finally { busy.value = false }
}
