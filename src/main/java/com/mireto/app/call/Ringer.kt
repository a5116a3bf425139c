/*
 * Plays and stops the incoming-call alert, holding the active player, ringtone and vibrator in
 * shared fields so stop() can end whichever started. In normal ringer mode start() plays RingSet's
 * player, or falls back to the system default ringtone when RingSet gives none and the chosen tone
 * is not "silent". It then vibrates unless the device is silent or RingSet disables vibration.
 */
package com.mireto.app.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.mireto.app.ui.RingSet

/** App-owned ringer: plays the chosen tone in normal ringer mode and vibrates unless the device is silent. */
object Ringer {
    private var player: MediaPlayer? = null
    private var tone: Ringtone? = null
    private var vibrator: Vibrator? = null

    fun start(c: Context) {
        // Stopping first keeps a repeated start from leaking the previous player or vibration.
        stop()
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (am.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            player = RingSet.play(c)
            if (player == null && RingSet.tone(c) != "silent") runCatching {
                tone = RingtoneManager.getRingtone(c, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.apply {
                    audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                    // Looping exists only from API 28; earlier devices play the ringtone once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                    play()
                }
            }
        }
        // Vibrate mode skips the sound block but still reaches here, so it vibrates when RingSet
        // allows it.
        if (am.ringerMode == AudioManager.RINGER_MODE_SILENT || !RingSet.vibrate(c)) return
        runCatching {
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                (c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
                else @Suppress("DEPRECATION") (c.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
            vibrator = v
            val pattern = longArrayOf()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                // Repeat index 0 restarts the waveform from its first element until cancel().
                v.vibrate(VibrationEffect.createWaveform(pattern, 0))
            else @Suppress("DEPRECATION") v.vibrate(pattern, 0)
        }
    }

    fun stop() {
        // Each release is guarded separately, so one failure does not stop the others, and every
        // reference is cleared regardless.
        runCatching { player?.stop(); player?.release() }; player = null
        runCatching { tone?.stop() }; tone = null
        runCatching { vibrator?.cancel() }; vibrator = null
    }
}
