package com.mireto.app.ui

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.mireto.app.MzApp
import com.mireto.app.data.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReportDialogButton(private val scope: CoroutineScope, private val isMsg: Boolean, private val chatId: String, private val message: Message, private val app: MzApp, private val ctx: Context, private val onClose: () -> Unit, private val reasonState: MutableState<String>, private val whyState: MutableState<String>, private val alsoBlockState: MutableState<Boolean>) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Bit pattern 2 in the low two bits means no argument changed; when the composer also
        // allows skipping, the last output is kept.
        if (((changed and 3) == 2) && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(-384255984, changed, -1, "com.mireto.app.ui.ReportDialog.<anonymous> (ChatScreen.kt:776)")
        }

        // Remembered click handler, rebuilt whenever one of its captured values changes
        composer.startReplaceGroup(957658498)
        // Uses `or`, not `||`, so every changed() call runs and records its slot. The three state
        // holders are left out, so edits to them never rebuild the handler.
        val invalid = composer.changedInstance(scope) or composer.changed(isMsg) or composer.changed(chatId) or
                composer.changedInstance(message) or composer.changedInstance(app) or composer.changedInstance(ctx) or
                composer.changed(onClose)
        var remembered = composer.rememberedValue()
        if (invalid || remembered == Composer.Empty) {
            val newOnClick: () -> Unit = {
                scope.launch {
                    // Each click launches a separate coroutine, so onClick returns at once.
                    ReportDialogSubmit(isMsg, chatId, message, app, ctx, onClose, reasonState, whyState, alsoBlockState)
                }
            }
            composer.updateRememberedValue(newOnClick)
            remembered = newOnClick
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as () -> Unit
        composer.endReplaceGroup()

        TextButton(onClick, content = `ComposableSingletons$ChatScreenKt`.lambda_19)

        if (isTraceInProgress()) {
            traceEventEnd()
        }

    }

}
