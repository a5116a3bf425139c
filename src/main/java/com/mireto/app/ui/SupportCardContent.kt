package com.mireto.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.app.MzApp
import com.mireto.app.data.json
import com.mireto.app.data.long
import com.mireto.app.data.str
import org.json.JSONObject

// One support card: ticket message + actions.
internal class SupportCardContent(private val obj: JSONObject, private val ctx: Context, private val act: (suspend () -> Unit) -> Unit, private val app: MzApp) {
    @Composable operator fun ColumnScope.invoke() {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The chip key is the topic prefixed with "sup_", e.g. topic "billing" gives
                // "sup_billing".
                Chip(T("sup_" + str(obj, "topic")))
                Text(str(obj, "name"), color = Mz.text, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            // With no email this line starts with the " · " separator.
            Text(str(obj, "email") + " · " + fmtWhen(long(obj, "at")),
                color = Mz.muted, fontSize = 11.sp)
            Text(str(obj, "text"), color = Mz.text, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Reply appears only with an email; the subject is URI-encoded, so spaces become
                // %20 in the mailto link.
                if (str(obj, "email").isNotEmpty()) Pill("✉ " + T("reply"), false, onClick = {
                    openUrl(ctx, "mailto:" + str(obj, "email") + "?subject=" + Uri.encode("Sample App Support"))
                })
                // Any status but "done" counts as open, so the toggle always sends the opposite
                // state.
                val done = str(obj, "status") == "done"
                Pill(if (done) T("sup_reopen") else "✓ " + T("sup_done"), !done, onClick = {
                    act { app.api.patch("/api/admin/support/" + str(obj, "id"), json("status" to if (done) "open" else "done")) }
                })
            }
        }
    }
}
