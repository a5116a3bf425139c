package com.mireto.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/** Crash-Block: zeigt den gespeicherten Absturzbericht (auf 1500 Zeichen gekürzt) mit
 *  Buttons zum Kopieren und zum Löschen der Datei crash.txt. */
@Composable
fun ColumnScope.AdminScreenCrashContent(ctx: Context, crash: String) {
    Column(Modifier.padding(12.dp)) {
        Text("⚠ App-Absturz (dieses Handy)", fontWeight = FontWeight.Bold, color = Mz.danger)
        // Only the display is cut to 1500 characters, while Copy puts the full crash text on the
        // clipboard.
        Text(crash.take(1500), color = Mz.muted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The clipboard is read here in composition because composition locals cannot be read
            // inside the click lambdas.
            val clip = LocalClipboardManager.current
            Pill(T("copy"), false) {
                clip.setText(AnnotatedString(crash)); toast(ctx, T("copied"))
            }
            Pill(T("delete"), false) {
                // Deleting the file does not change the crash text shown here, since it comes from
                // the parameter.
                File(ctx.filesDir, "crash.txt").delete(); toast(ctx, "✓")
            }
        }
    }
}
