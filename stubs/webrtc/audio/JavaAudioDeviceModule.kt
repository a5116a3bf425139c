// Stand-in for org.webrtc.audio.JavaAudioDeviceModule of stream-webrtc-android, compiled with the tests only:
// no microphone or speaker is opened.
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule { fun release() }

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    override fun release() {}
    class Builder internal constructor() {
        fun setUseHardwareAcousticEchoCanceler(b: Boolean) = this
        fun setUseHardwareNoiseSuppressor(b: Boolean) = this
        fun setUseStereoInput(b: Boolean) = this
        fun setUseStereoOutput(b: Boolean) = this
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }
    companion object { @JvmStatic fun builder(c: Context) = Builder() }
}
