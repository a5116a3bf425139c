package com.mireto.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import java.io.File

/**
 * Ring sound and vibration settings, backed by the "mz_ui" SharedPreferences.
 *
 * Custom ringtone: stored as a local file (filesDir/ring_custom).
 * Bundled tones are looked up by resource name in res/raw as "mz_<tone>".
 */
object RingSet {

    /**
     * Each entry is looked up as res/raw "mz_<tone>"; "silent" and "custom" are handled separately
     * by uri().
     */
    val TONES = listOf("breeze", "oud", "darbuka", "marimba",
        "bells", "harp", "chime", "sunrise", "classic",
        "digital", "retro", "pulse", "calm", "oasis")

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("mz_ui", Context.MODE_PRIVATE)

    /**
     * getString returns a nullable value, so the fallback keeps the result non-null.
     */
    fun tone(ctx: Context): String =
        prefs(ctx).getString("ring_tone", "breeze") ?: "breeze"

    fun vol(ctx: Context): Float =
        prefs(ctx).getFloat("ring_vol", 0.8f)

    fun vibrate(ctx: Context): Boolean =
        prefs(ctx).getBoolean("ring_vib", true)

    fun custom(ctx: Context): File = File(ctx.filesDir, "ring_custom")

    /** Generic pref writer. */
    fun set(ctx: Context, k: String, v: Any) {
        val p = prefs(ctx).edit()
        // Values of any other type are not written, though apply() still commits the empty edit.
        when (v) {
            is String  -> p.putString(k, v)
            is Float   -> p.putFloat(k, v)
            is Boolean -> p.putBoolean(k, v)
        }
        // apply() writes to disk asynchronously; reads in this process see the new value at once.
        p.apply()
    }

    /** URI of the tone to play (null when silent or unavailable). */
    fun uri(ctx: Context, tone: String = tone(ctx)): Uri? {
        return when (tone) {
            "silent" -> null
            "custom" -> {
                val f = custom(ctx).takeIf { it.exists() } ?: return null
                Uri.fromFile(f)
            }
            else -> {
                // getIdentifier returns 0 when no resource of that name exists.
                val id = ctx.resources.getIdentifier("mz_$tone", "raw", ctx.packageName)
                if (id != 0) Uri.parse("android.resource://${ctx.packageName}/$id")
                else null
            }
        }
    }

    /** Starts playing the ring tone. Returns the MediaPlayer (stop() when done), or null on failure. */
    fun play(ctx: Context, tone: String = tone(ctx), loop: Boolean = true): MediaPlayer? {
        val u = uri(ctx, tone) ?: return null
        // Any failure while setting the source, preparing or starting releases the player and
        // yields null instead of throwing.
        val p = MediaPlayer()
        return runCatching {
            p.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                setDataSource(ctx, u)
                isLooping = loop
                val v = vol(ctx); setVolume(v, v)
                // prepare() is synchronous, so start() runs only once the source is ready.
                prepare(); start()
            }
        }.onFailure { p.release() }.getOrNull()
    }
}
