/*
 * Shows the user's PID in a card row next to three actions: copy the PID, raise a flag asking for
 * a QR view, and share a translated invitation. The row sits inside the caller's ColumnScope, and
 * weight(1f) lets the text column take whatever width the buttons leave. The PID is grouped in
 * threes for display and sharing, but the clipboard gets the ungrouped PID.
 */
package com.mireto.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.app.data.User

@Composable
fun ColumnScope.OwnPidCard(
    clip: ClipboardManager,
    user: User,
    context: Context,
    link: String,
    qrState: MutableState<Boolean>
) {
    // Kendi PID'im: kopyala, QR göster, paylaş
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = T("pid_mine"), color = Mz.muted, fontSize = 12.sp)
            // chunked(3) groups from the left and leaves any remainder last, so "12345678" shows
            // as "123 456 78".
            Text(
                user.pid.chunked(3).joinToString(" "),
                color = Mz.text,
                fontSize = 22.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold
            )
        }
        CircleBtn(Icons.Filled.ContentCopy, T("copy")) {
            clip.setText(AnnotatedString(user.pid)); toast(context, T("copied"))
        }
        Spacer(Modifier.width(8.dp))
        // This only sets the flag; showing the QR is left to whatever code observes qrState.
        CircleBtn(Icons.Filled.QrCode, "QR") {
            qrState.value = true
        }
        Spacer(Modifier.width(8.dp))
        GoldBtn(
            Icons.AutoMirrored.Filled.ArrowForward, T("pid_share"), 38.dp
        ) {
            // The template's {n} and {id} placeholders are replaced with the name and the grouped
            // PID, then a space and the link are appended.
            share(
                context,
                T("pid_share_text").replace("{n}", user.name)
                    .replace("{id}", user.pid.chunked(3).joinToString(" ")) + " " + link
            )
        }
    }

}
