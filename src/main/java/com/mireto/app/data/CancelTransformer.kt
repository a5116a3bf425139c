package com.mireto.app.data

import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CoroutineScope

// Cancellation handler for video compression: stops the transformer, ignoring any failure.
internal class CancelTransformer(private val scope: CoroutineScope, private val transformer: Transformer) : (Throwable?) -> Unit {
    override fun invoke(p: Throwable?) {
        // Any exception from cancel is swallowed so this handler never throws.
        runCatching { transformer.cancel() }
    }
}
