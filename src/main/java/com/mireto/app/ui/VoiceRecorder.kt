/*
 * Records mono AAC voice audio to a timestamped m4a file in the cache directory, while a
 * main-looper handler reads the microphone's peak amplitude every 100 ms into a level list. pause,
 * resume and stop return early while rec is null, so they only act after a successful start. stop
 * and cancel set rec to null, which ends the session. waveOf and recent rescale the same levels
 * for drawing.
 */
package com.mireto.app.ui

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File

// تسجيل ملاحظة صوتية (m4a/AAC) + عيّنات شدة حقيقية من الميكروفون للموجة.
class VoiceRecorder(private val ctx: Context) {
    private var rec: MediaRecorder? = null
    var file: File? = null
        private set
    private val levels = ArrayList<Float>()
    private var startedAt = 0L
    private var pauseFrom = 0L
    private var pausedMs = 0L
    var paused = false
        private set
    private val sampler = Handler(Looper.getMainLooper())
    private val sample = object : Runnable {
        override fun run() {
            val r = rec ?: return
            val amp = runCatching { r.maxAmplitude }.getOrDefault(0)
            // تحويل لمقياس لوغاريتمي 0..1
            val v = if (amp > 0) (Math.log(amp.toDouble()).toFloat() / Math.log(32767.0).toFloat()) else 0f
            // Log scale: amplitude 32767 gives 1, amplitude 1 gives 0, and about 181 gives roughly
            // 0.5; a failed read counts as 0.
            levels.add(v.coerceIn(0f, 1f))
            sampler.postDelayed(this, 100)
        }
    }

    fun start(): Boolean = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()).let { r -> runCatching {
        val f = File(ctx.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        r.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioEncodingBitRate(48000); r.setAudioSamplingRate(44100); r.setAudioChannels(1)
        r.setOutputFile(f.absolutePath)
        r.prepare(); r.start()
        // These fields are set only after prepare and start succeed, so a failed start leaves the
        // previous file and levels untouched.
        rec = r; file = f; startedAt = System.currentTimeMillis(); levels.clear()
        paused = false; pausedMs = 0
        sampler.postDelayed(sample, 100)
        true
    // A recorder whose setup or start failed is released.
    }.onFailure { r.release() }.getOrDefault(false) }

    /** آخر n عيّنة بعد التطبيع، مسبوقة بأصفار حتى يصير الطول n */
    fun recent(n: Int): List<Float> = levels.takeLast(n)
        .map { ((it - 0.45f) / 0.5f).coerceIn(0f, 1f) }.let { List(n - it.size) { 0f } + it }

    fun wave(): String = waveOf(levels)

    fun pause() {
        val r = rec ?: return
        if (paused) return
        // Sampling stops while paused, so levels cover only recorded time; the state changes only
        // if the platform pause succeeded.
        if (runCatching { r.pause() }.isSuccess) { paused = true; pauseFrom = System.currentTimeMillis(); sampler.removeCallbacks(sample) }
    }
    fun resume() {
        val r = rec ?: return
        if (!paused) return
        if (runCatching { r.resume() }.isSuccess) { paused = false; pausedMs += System.currentTimeMillis() - pauseFrom; sampler.postDelayed(sample, 100) }
    }
    /** ثواني التسجيل الفعلية (بلا فترات الإيقاف) */
    fun seconds(): Int = ((System.currentTimeMillis() - startedAt - pausedMs - (if (paused) System.currentTimeMillis() - pauseFrom else 0)) / 1000).toInt()

    /** يوقف ويرجع الملف — null إن فشل أو أقل من ثانية */
    fun stop(): File? {
        sampler.removeCallbacks(sample)
        val r = rec ?: return null
        rec = null
        // A paused recorder is resumed first and the open pause span is added, so seconds() below
        // leaves it out.
        if (paused) { runCatching { r.resume() }; pausedMs += System.currentTimeMillis() - pauseFrom; paused = false }
        val ok = runCatching { r.stop() }.isSuccess
        r.release()
        // A recording shorter than one second, or a failed stop, deletes the file and returns
        // null.
        return if (ok && seconds() >= 1) file else { file?.delete(); null }
    }

    fun cancel() {
        val r = rec; runCatching { r?.stop() }; r?.release(); rec = null
        file?.delete(); file = null
    }
}

/** The recording's levels as 40 digits 0..9 (one per wave bar), normalised like [VoiceRecorder.recent]. */
fun waveOf(levels: List<Float>): String = if (levels.isEmpty()) "" else (0 until 40).joinToString("") { i ->
    val v = ((levels[i * levels.size / 40] - 0.45f) / 0.5f).coerceIn(0f, 1f)
    // Bar i reads level i*size/40, so with 80 levels every second one is used; level 0.7
    // normalises to 0.5 and rounds to digit 5.
    Math.round(v * 9).toString()
}
