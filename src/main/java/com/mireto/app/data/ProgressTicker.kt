/*
 * Runnable that reads export progress through a Handler and re-posts itself, sharing its
 * continuation with the suspended compression wait; the caller must post it once to start the
 * loop.
 */
package com.mireto.app.data

import android.os.Handler
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CancellableContinuation

/* Polls the transformer's progress every 300 ms while the export is still pending. */
@OptIn(UnstableApi::class)
class ProgressTicker(
    private val cont: CancellableContinuation<Boolean>,
    private val transformer: Transformer,
    private val holder: ProgressHolder,
    private val onProgress: (Int) -> Unit,
    private val handler: Handler
) : Runnable {
    override fun run() {
        // Once that continuation is resumed or cancelled, returning without re-posting ends the
        // loop.
        if (!cont.isActive) return
        if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) onProgress(holder.progress)
        handler.postDelayed(this, 300)
    }
}
