// Stand-in for the microphone: Robolectric's MediaRecorder shadow, which also leaves a short recording in the output file on stop.
package com.mireto.stub

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MicStandIn : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        outputPath?.let { File(it).writeBytes(ByteArray(4096) { i -> (i % 251).toByte() }) }
    }
}
