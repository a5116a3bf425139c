// Stand-in for the device's video encoder: under Robolectric media3's Transformer has no codecs and no GL, so an
// export writes a small file and reports completion to the Transformer's listeners. Tests name it in
// @Config(shadows = [EncoderStandIn::class], instrumentedPackages = ["androidx.media3.transformer"]).
package com.mireto.stub

import androidx.media3.common.C
import androidx.media3.common.util.ListenerSet
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(value = Transformer::class, isInAndroidSdk = false)
class EncoderStandIn {
    @RealObject private lateinit var real: Transformer

    @Implementation
    fun start(item: EditedMediaItem, path: String) {
        File(path).writeBytes(ByteArray(2048) { (it % 253).toByte() })
        val done = Composition.Builder(EditedMediaItemSequence.Builder(item).build()).build()
        ReflectionHelpers.getField<ListenerSet<Transformer.Listener>>(real, "listeners")
            .sendEvent(C.INDEX_UNSET) { it.onCompleted(done, ExportResult.Builder().build()) }
    }
}
