/*
 * Manages audio for one call. start saves the audio mode, takes voice-call focus, switches to
 * communication mode, applies the route, listens for device changes and begins a check that
 * repeats every 2 s. stop undoes these steps. target decides the route from the manual choice, the
 * speaker flag, whether that flag was set by hand, and whether a headset is attached. set applies
 * the route through communication devices on Android 12+ or through SCO and speakerphone on older
 * versions, and holds a proximity wake lock only on the earpiece route. start must run before
 * stop, and both callbacks run on the main looper.
 */
package com.mireto.app.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

/**
 * Earpiece / speaker / Bluetooth routing:
 * Android 12+ uses the communication-device API, older falls back to SCO + speakerphone.
 * Also runs / releases the proximity wake lock so the face turns the screen off at the ear.
 */
class AudioRoute(private val ctx: Context) {

    private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val main = Handler(Looper.getMainLooper())

    /** Current speaker-toggle state. */
    var speaker = false
        private set

    /**
     * Called after each device add or remove once the route has been reapplied.
     */
    var onChange: (() -> Unit)? = null

    /** Manual override: "headset" | "speaker" | "ear"; null = automatic (headset if attached). */
    private var choice: String? = null
    /**
     * True only when the last set call passed byHand = true, which choose does.
     */
    private var byHand = false
    /**
     * Restored by stop.
     */
    private var oldMode = AudioManager.MODE_NORMAL
    private var prox: PowerManager.WakeLock? = null
    private var focus: AudioFocusRequest? = null

    /** Resolve the live choice into "headset" | "speaker" | "ear". */
    fun target(speakerOn: Boolean = speaker, hand: Boolean = byHand): String {
        // For example, with a headset attached and no choice, a speaker turned on by hand gives
        // "speaker", while a speaker turned on automatically gives "headset". Choosing "headset"
        // with none attached falls through to "ear".
        val hs = headset()
        if (choice == "speaker") return "speaker"
        if (choice == "ear") return "ear"
        // An attached headset wins unless the speaker was turned on by hand.
        if (hs && (choice == "headset" || !hand || !speakerOn)) return "headset"
        return if (speakerOn) "speaker" else "ear"
    }

    /** Pin a route from the headset/speaker/ear menu. */
    fun choose(p: String) {
        // choose passes speakerOn only for "speaker", so "headset" and "ear" also switch the
        // speaker flag off.
        choice = p
        set(p == "speaker", byHand = true)
    }

    @Suppress("DEPRECATION")
    fun start(speakerOn: Boolean) {
        // Saved before the mode changes below.
        oldMode = am.mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .build()
            // A failed request is ignored, and the request object is kept so stop can abandon it.
            runCatching { am.requestAudioFocus(focus!!) }
        } else {
            runCatching { am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN) }
        }
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        set(speakerOn)
        // Registering on the main handler puts these callbacks on the same thread as keep.
        am.registerAudioDeviceCallback(devices, main)
        main.postDelayed(keep, 2000)
    }

    /** Re-assert the chosen route every 2 s for the whole call. */
    private val keep = object : Runnable {
        override fun run() {
            // Puts communication mode back if something else has changed it.
            if (am.mode != AudioManager.MODE_IN_COMMUNICATION) am.mode = AudioManager.MODE_IN_COMMUNICATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val cur = am.communicationDevice?.type
                // The headset route maps to null, so on Android 12+ this check only corrects
                // speaker or earpiece mismatches and never re-selects a headset.
                val want = when (target()) {
                    "headset" -> null
                    "speaker" -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    else -> AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                }
                if (want != null && cur != want) set(speaker, byHand)
            } else {
                // Below Android 12 only the speakerphone flag is corrected; SCO is left unchanged.
                if (target() != "headset" && am.isSpeakerphoneOn != (target() == "speaker"))
                    am.isSpeakerphoneOn = (target() == "speaker")
            }
            main.postDelayed(this, 2000)
        }
    }

    private val devices = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
            // Any device addition while a headset is present clears the manual pick, including
            // "speaker" and "ear".
            if (headset()) choice = null   // a newly attached headset clears any manual pick
            set(speaker, byHand); onChange?.invoke()
        }
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
            // Only a manual headset pick is dropped when the headset goes away.
            if (choice == "headset" && !headset()) choice = null
            set(speaker, byHand); onChange?.invoke()
        }
    }

    /**
     * Checks outputs only, and looks for BLE headsets only on Android 12+.
     */
    fun headset(): Boolean = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
        it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_USB_HEADSET
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && it.type == AudioDeviceInfo.TYPE_BLE_HEADSET)
    }

    @Suppress("DEPRECATION")
    fun set(speakerOn: Boolean, byHand: Boolean = false) {
        speaker = speakerOn
        this.byHand = byHand
        val tgt = target(speakerOn, byHand)
        val toHeadset = tgt == "headset"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val out = am.availableCommunicationDevices
            // The first matching device in list order wins.
            val dev = if (toHeadset) out.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                                                || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                                                || it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                                                || it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
                      else out.firstOrNull { it.type == if (tgt == "speaker")
                                                 AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            // When no device matches, the override is cleared.
            if (dev != null) am.setCommunicationDevice(dev) else am.clearCommunicationDevice()
        } else {
            // A wired headset needs no SCO, so SCO is started only for a headset route that is not
            // wired.
            if (toHeadset && !am.isWiredHeadsetOn) {
                runCatching { am.startBluetoothSco(); am.isBluetoothScoOn = true }
            } else {
                runCatching { am.stopBluetoothSco(); am.isBluetoothScoOn = false }
            }
            am.isSpeakerphoneOn = (tgt == "speaker")
        }
        // At the ear, the proximity wake lock turns the screen off; other routes release it.
        val want = tgt == "ear"
        // If the device lacks the proximity level, prox stays null and each set call checks again.
        // The lock is held without a timeout until another route or stop releases it.
        if (want && prox == null) {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                prox = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "mireto:ear").also { it.acquire() }
            }
        } else if (!want) { prox?.takeIf { it.isHeld }?.release(); prox = null }
    }

    @Suppress("DEPRECATION")
    fun stop() {
        // Removed first so keep cannot reapply a route while the rest of this is torn down.
        main.removeCallbacks(keep)
        runCatching { am.unregisterAudioDeviceCallback(devices) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focus?.let { runCatching { am.abandonAudioFocusRequest(it) } }
        } else {
            runCatching { am.abandonAudioFocus(null) }
        }
        prox?.takeIf { it.isHeld }?.release(); prox = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
        else { am.isSpeakerphoneOn = false; runCatching { am.stopBluetoothSco(); am.isBluetoothScoOn = false } }
        // If the saved mode was already communication mode, normal mode is used instead so the
        // call does not leave communication mode set.
        am.mode = if (oldMode == AudioManager.MODE_IN_COMMUNICATION) AudioManager.MODE_NORMAL else oldMode
    }
}
