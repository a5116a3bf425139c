package com.mireto.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/** Small label of the seats/need field in the new-meet sheet. */
@Composable fun NewMeetSheetLabel(route: Boolean) =
    Text("👥 ${T(if (route) "meet_f_seats" else "meet_f_need")}",
        maxLines = 1, overflow = TextOverflow.Ellipsis)
