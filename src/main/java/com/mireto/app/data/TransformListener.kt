/*
 * Bridges Media3 export callbacks into a suspended coroutine: this listener shares a continuation
 * with the waiter, and the first callback to arrive resumes it.
 */
package com.mireto.app.data

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

// Resumes the compression wait with true on success and false on error.
class TransformListener(private val cont: CancellableContinuation<Boolean>) : Transformer.Listener {
    override fun onCompleted(composition: Composition, result: ExportResult) {
        // The continuation may already be resumed or cancelled; checking isActive avoids a second
        // resume, which throws.
        if (cont.isActive) cont.resume(true)
    }
    override fun onError(composition: Composition, result: ExportResult, exception: ExportException) {
        if (cont.isActive) cont.resume(false)
    }
}
