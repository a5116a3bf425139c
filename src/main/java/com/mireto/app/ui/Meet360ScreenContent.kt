package com.mireto.app.ui

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import kotlin.text.isBlank

// Scrollable content of the 360 screen (header + list).
@Composable
fun BoxWithConstraintsScope.Meet360ScreenContent(
    conn: NestedScrollConnection,
    listState: LazyListState,
    act: (JSONObject, String) -> Unit,
    onOpenChat: (String) -> Unit,
    route: Boolean,
    useLoc: () -> Unit,
    headOn: MutableState<Boolean>,
    catRow: LazyListState,
    prefs: SharedPreferences,
    hideKb: () -> Unit,
    onBack: () -> Unit,
    creating: MutableState<Boolean>,
    all: MutableState<Boolean>,
    since: MutableState<Int>,
    here: MutableState<Here?>,
    r: MutableIntState,
    showFilter: MutableState<Boolean>,
    cat: MutableState<String>,
    reload: MutableIntState,
    from: MutableState<String>,
    fromId: MutableState<String>,
    to: MutableState<String>,
    toId: MutableState<String>,
    q: MutableState<String>,
    mine: MutableState<List<JSONObject>>,
    reportId: MutableState<String?>,
    near: MutableState<List<JSONObject>?>
) {
    val wide = maxWidth > 600.dp
    // On a narrow screen 800dp tall this gives 264dp per row; on a wide one, 320dp.
    val listH = maxHeight * (if (wide) 0.40f else 0.33f)
    Column(
        modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Collapsible header
        AnimatedVisibility(
            visible = headOn.value,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            Meet360Header(
                catRow, prefs, hideKb, onBack, creating, all, since, useLoc, here, r,
                showFilter, cat, reload, route, from, fromId, to, toId, q
            )
        }

        // weight(1f) gives the list whatever height remains under the header as it expands or
        // collapses.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f)
                .nestedScroll(conn),
            state = listState,
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            // MINE
            if (mine.value.isNotEmpty()) {
                item { MeetMineTitle() }
                for (row in rowsOf(mine.value, wide)) {
                    item { MeetRowItem(row, listH, act, onOpenChat, reportId) }
                }
            }
            // The list title is emitted in every state, including loading and empty.
            item { MeetListTitle() }

            // LIST
            val list = near.value
            // A null list means results have not arrived yet, while an empty list means they
            // arrived with no matches, so the null check must come first.
            if (list == null) {
                item { MeetLoadingItem() }
            } else if (here.value == null && (!route || from.value.isBlank())) {
                item { MeetEmptyItem(useLoc) }
            } else if (list.isEmpty()) {
                item { MeetNoResultsItem(all, r, creating) }
            } else {
                // optBoolean yields false when the key is missing, so items without "far" count as
                // near.
                val nearL = list.filter { !it.optBoolean("far") }
                val farL = list.filter { it.optBoolean("far") }
                // This header appears only when every result is far, so it shows above an empty
                // near section.
                if (nearL.isEmpty()) {
                    item { MeetNearHeader(r) }
                }
                for (row in rowsOf(nearL, wide)) {
                    item { MeetRowItem(row, listH, act, onOpenChat, reportId) }
                }
                if (farL.isNotEmpty()) {
                    item { MeetFarTitle() }
                    for (row in rowsOf(farL, wide)) {
                        item { MeetRowItem(row, listH, act, onOpenChat, reportId) }
                    }
                }
            }
            item { MeetFooter() }
        }
    }
}
