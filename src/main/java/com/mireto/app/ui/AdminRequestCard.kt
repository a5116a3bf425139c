package com.mireto.app.ui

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
import com.mireto.app.data.bool
import com.mireto.app.data.long_
import com.mireto.app.data.str

import org.json.JSONObject

@Composable
private fun ColumnScope.AdminRequestCard(x: JSONObject, act: (suspend () -> Unit) -> Unit, app: MzApp) {
    val id = x.str("id")
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Chip(x.str("kind") + " · " + T("rp_r_" + x.str("reason")))
            // weight(1f) lets the name take the leftover width and clip to one line, keeping the
            // chips visible.
            Text(x.str("targetName"), color = Mz.text, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
            if (x.bool("targetSuspended")) Chip(T("rp_suspended"), bg = Mz.danger)
        }
        Text(x.str("byName") + " · " + fmtWhen(x.long_("at")), color = Mz.muted, fontSize = 11.sp)
        if (x.str("text").isNotEmpty()) Text(x.str("text"), color = Mz.text, fontSize = 13.sp)
        if (x.str("why").isNotEmpty()) Text("„" + x.str("why") + "“", color = Mz.muted, fontSize = 12.sp)
        // Only the exact status "open" gets the three action pills. Any other value, empty
        // included, shows a status chip instead.
        if (x.str("status") == "open") {
            Row(Modifier.horizontalScrollSafe(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each pill passes its suspend call to act instead of running it here.
                Pill(T("rp_a_dismiss"), false) { act { app.dismissRequest(id) } }
                Pill("🗑 " + T("rp_a_remove"), false) { act { app.removeRequest(id) } }
                Pill("🚫 " + T("rp_a_suspend"), false) { act { app.suspendRequest(id) } }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Chip(T("rp_s_" + x.str("status")))
                // Unsuspend appears only on closed requests whose target is still suspended.
                if (x.bool("targetSuspended")) Pill(T("rp_a_unsuspend"), false) { act { app.unsuspendRequest(id) } }
            }
        }
    }
}
