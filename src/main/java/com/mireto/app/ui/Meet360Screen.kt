package com.mireto.app.ui

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.BASE
import com.mireto.app.data.Media
import com.mireto.app.data.abs
import com.mireto.app.data.bool
import com.mireto.app.data.json
import com.mireto.app.data.long
import com.mireto.app.data.objects
import com.mireto.app.data.str
import com.mireto.app.data.strings
import java.net.URLEncoder
import kotlin.text.isBlank
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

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
                    meet360CardRow(row, listH, act, onOpenChat, reportId)(this)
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
                meet360LocationItem(useLoc)(this)
            } else if (list.isEmpty()) {
                meet360NewItem(all, r, creating)(this)
            } else {
                // optBoolean yields false when the key is missing, so items without "far" count as
                // near.
                val nearL = list.filter { !it.optBoolean("far") }
                val farL = list.filter { it.optBoolean("far") }
                // This header appears only when every result is far, so it shows above an empty
                // near section.
                if (nearL.isEmpty()) {
                    meet360NoneNearItem(r)(this)
                }
                for (row in rowsOf(nearL, wide)) {
                    meet360CardRow(row, listH, act, onOpenChat, reportId)(this)
                }
                if (farL.isNotEmpty()) {
                    item { MeetFarTitle() }
                    for (row in rowsOf(farL, wide)) {
                        meet360CardRow(row, listH, act, onOpenChat, reportId)(this)
                    }
                }
            }
            item { MeetFooter() }
        }
    }
}

/*
 * Renders the upper part of the meet screen. It stacks a header with an optional back button and a
 * create button, a one-line summary of the active location and time filters with a filter toggle,
 * an optional filter card, a scrollable category chip row, and either a free-text search field or
 * a pair of from/to place fields. Every piece of state arrives as a MutableState or
 * MutableIntState, so this composable only reads and writes values that the caller owns and
 * observes. Filter taps write all, r and since directly, and a search is signalled by incrementing
 * reload after the keyboard is hidden.
 */


/**
 * Draws the header, filters, categories and search row from hoisted state. all, r and since
 * describe the post filter: all posts or the km value in r, and a window of 24, 6 or 1. A null
 * here switches the summary row to the location prompt, cat is handed to every CategoryChip, and q
 * is used when route is false, with from, fromId, to and toId used when it is true. The function
 * never moves creating, showFilter or reload back: it only sets creating to true, flips showFilter
 * and counts reload up.
 */
@Composable
internal fun AnimatedVisibilityScope.Meet360Header(
        catRow: LazyListState,
        prefs: SharedPreferences,
        hideKb: () -> Unit,
        onBack: (() -> Unit)?,
        creating: MutableState<Boolean>,
        all: MutableState<Boolean>,
        since: MutableState<Int>,
        useLoc: () -> Unit,
        here: MutableState<Here?>,
        r: MutableIntState,
        showFilter: MutableState<Boolean>,
        cat: MutableState<String>,
        reload: MutableIntState,
        route: Boolean,
        from: MutableState<String>,
        fromId: MutableState<String>,
        to: MutableState<String>,
        toId: MutableState<String>,
        q: MutableState<String>,
) {
        // Sections stack top to bottom in a fixed order: header, summary row, optional filter
        // card, category row, search row. Because the card sits between the summary and the
        // categories, opening it pushes everything below it down.
        Column(verticalArrangement = Arrangement.Top) {
            Row(
                    Modifier.fillMaxWidth()
                            .padding(
                                    start = 10.dp,
                                    end = 12.dp,
                                    top = 6.dp,
                                    bottom = 0.dp,
                            ),
                    verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back button is left out entirely when onBack is null, and the title column
                // then starts at the row's left padding.
                if (onBack != null)
                        Box(
                                Modifier.size(34.dp)
                                        .clip(CircleShape)
                                        .background(Mz.sunken)
                                        .border(1.dp, Mz.line, CircleShape)
                                        .clickable {
                                            // The keyboard is hidden before onBack runs, so it is
                                            // dismissed even when the back action leaves this
                                            // screen.
                                            hideKb()
                                            onBack()
                                        },
                                contentAlignment = Alignment.Center,
                        ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, T("back"), Modifier.size(18.dp), tint = Mz.text) }
                // weight(1f) gives the title column all the width left after the back and create
                // buttons, so long titles are cut short by their line limits instead of pushing
                // the create button off the row.
                Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                    // The title is held to one line and ends with an ellipsis when it does not
                    // fit; the subtitle below may take up to two lines.
                    Text(
                            "🤝 ${T("nav_meet")} · ${T("meet_title")}",
                            color = Mz.text,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = Mz.display,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                            T("meet_sub"),
                            color = Mz.muted,
                            fontSize = 11.5.sp,
                            lineHeight = 15.sp,
                            maxLines = 2,
                    )
                }
                // Prominent Create (gold CTA)
                Box(
                        Modifier.clip(
                                        RoundedCornerShape(
                                                18.dp,
                                        ),
                                )
                                .background(
                                        Mz.gold,
                                )
                                .clickable { creating.value = true }
                                .padding(horizontal = 12.dp, vertical = 7.dp),
                ) {
                    // Tapping the enclosing gold box sets creating to true. Nothing in this
                    // composable sets it back to false, so the caller has to clear it when the
                    // create flow ends.
                    Text(
                            "＋ ${T("create")}",
                            color = Mz.onGold,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                    )
                }
            }

            // Active filter summary + toggle
            val localize = { de: String, ar: String, en: String ->
                when (I18n.lang) {
                    "ar" -> ar
                    "en" -> en
                    else -> de
                }
            }
            // Counts the filters that differ from the default of all posts over a 24-hour window:
            // one when all is false (a radius is in use) and one when since is anything other than
            // 24. For example, all = false and since = 6 gives 2, which turns the toggle gold and
            // shows "(2)" on it; all = true and since = 24 gives 0.
            val filterCount =
                    (if (!all.value) 1 else 0) +
                            (if (since.value != 24) 1 else 0)
            // While here is null, this row explains why a location helps and offers a button that
            // runs useLoc. Once here is set, it shows a summary instead: the all-posts phrase when
            // all is true, otherwise "📍" plus the value in r, such as "📍 100" followed by the km
            // label. A time suffix is added only when since is not 24, using meet_h1 for 1 and
            // meet_h6 for any other value. The filter toggle stays at the end of the row in both
            // cases.
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                if (here.value == null) {
                        Text(
                                T("meet_loc_why"),
                                color = Mz.muted,
                                fontSize = 11.5.sp,
                                modifier = Modifier.weight(1f),
                                maxLines = 2,
                        )
                        // The location button calls useLoc directly. The row switches to the
                        // summary only on a later recomposition, after the caller has made here
                        // non-null.
                        Box(
                                Modifier.padding(horizontal = 6.dp)
                                        .clip(RoundedCornerShape(16.dp))
                                        .background(Mz.gold)
                                        .clickable(onClick = useLoc)
                                        .padding(horizontal = 10.dp, vertical = 6.dp),
                        ) {
                            Text(
                                    "📍 ${T("meet_loc_use")}",
                                    color = Mz.onGold,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                            )
                        }
                }
                else Text(
                        "🌍 " + (if (all.value) localize(
                                "Alle Beiträge – die nächsten zuerst",
                                "كل المنشورات – الأقرب أولاً",
                                "All posts – nearest first",
                        ) else "📍 ${r.intValue} ${T("km")}") +
                                if (since.value !=
                                                24
                                )
                                        " · ⏱ ${T(if (since.value == 1) "meet_h1" else "meet_h6")}"
                                else "",
                        color = Mz.muted,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                )
                // The toggle turns gold while the card is open or while any filter is active, so a
                // closed card still signals non-default filters. Each tap flips showFilter.
                Row(
                        Modifier.clip(
                                        RoundedCornerShape(
                                                18.dp,
                                        ),
                                )
                                .background(
                                        if (showFilter.value ||
                                                        filterCount >
                                                                0
                                        )
                                                Mz.gold
                                        else Mz.sunken,
                                )
                                .border(1.dp, Mz.line, RoundedCornerShape(18.dp))
                                .clickable { showFilter.value = !showFilter.value }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                ) {
                    // localize returns the Arabic or English string when I18n.lang is "ar" or "en" and
                    // falls back to the German one for any other value. The count suffix appears
                    // only when filterCount is above zero, for example "⚙ Filter (1)".
                    Text(
                            "⚙ ${localize("Filter", "فلتر", "Filter")}" + if (filterCount >
                                            0
                            ) " ($filterCount)" else "",
                            color = if (showFilter.value ||
                                            filterCount >
                                                    0
                            )
                                    Mz.onGold
                            else Mz.text,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                    )
                }
            }
            // The card is composed only while showFilter is true. Its chips write straight into
            // all, r and since, so the summary row and filterCount update on the next
            // recomposition without any extra callback.
            if (showFilter.value)
                    MzCard(
                            Modifier.fillMaxWidth()
                                    .padding(horizontal = 12.dp, vertical = 4.dp),
                    ) {
                        Column {
                            // All posts vs radius
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The label text is fixed; which option is selected is shown only
                                // by the colours of the chips that follow.
                                Text(
                                        localize(
                                                "Umkreis",
                                                "المسافة",
                                                "Radius",
                                        ) + ": " + localize(
                                                "alle",
                                                "الكل",
                                                "all",
                                        ),
                                        color = Mz.muted,
                                        fontSize = 12.5.sp,
                                        modifier = Modifier.weight(1f),
                                )
                                // A km chip is highlighted only when all is false and r equals its
                                // value, so if r holds anything outside 50, 100, 250, 500 and
                                // 1000, no km chip lights up. Tapping a chip sets all to false and
                                // stores its km in r; picking 250, for example, makes the summary
                                // read "📍 250" with the km label. When here already holds a
                                // location, useLoc is invoked first.
                                listOf(
                                        50,
                                        100,
                                        250,
                                        500,
                                        1000,
                                ).forEach { km ->
                                    val on = !all.value && r.intValue == km
                                    Box(
                                            Modifier.clip(
                                                            RoundedCornerShape(
                                                                    8.dp,
                                                            ),
                                                    )
                                                    .background(
                                                            if (on)
                                                                    Mz.gold
                                                            else Color.Transparent,
                                                            RoundedCornerShape(8.dp),
                                                    )
                                                    .border(1.dp, Mz.line, RoundedCornerShape(8.dp)).padding(start = 9.dp, end = 9.dp, top = 5.dp)
                                                    .clickable(
                                                            onClick = {
                                                                if (here.value !=
                                                                                null
                                                                )
                                                                        useLoc()
                                                                all.value = false
                                                                r.intValue = km
                                                            },
                                                    ),
                                    ) {
                                        // The label joins the number and the km string with no
                                        // space between them.
                                        Text(
                                                "${km}${T("km")}",
                                                color = if (on)
                                                        Mz.onGold
                                                else Mz.text,
                                                fontSize = 11.sp,
                                        )
                                    }
                                }
                                // The "all" chip is lit from all alone, and a km chip needs all to
                                // be false, so the two are never lit together. Tapping "all" sets
                                // all to true but leaves r untouched, so the previous km value
                                // stays in r while all posts are shown.
                                val allOn = all.value
                                Box(
                                        Modifier.clip(
                                                        RoundedCornerShape(
                                                                8.dp,
                                                        ),
                                                )
                                                .background(
                                                        if (allOn)
                                                                Mz.gold
                                                        else Color.Transparent,
                                                        RoundedCornerShape(8.dp),
                                                )
                                                .border(1.dp, Mz.line, RoundedCornerShape(8.dp)).padding(start = 9.dp, end = 9.dp, top = 5.dp)
                                                .clickable(
                                                        onClick = {
                                                            if (here.value !=
                                                                            null
                                                            )
                                                                    useLoc()
                                                            all.value = true
                                                        },
                                                ),
                                ) {
                                    Text(
                                            localize(
                                                    "alle",
                                                    "الكل",
                                                    "all",
                                            ),
                                            color = if (allOn)
                                                    Mz.onGold
                                            else Mz.text,
                                            fontSize = 11.sp,
                                    )
                                }
                            }
                            // The time-window row highlights the chip whose hour equals since, and
                            // tapping a chip stores that hour. Of these values, 24 is the one that
                            // filterCount and the summary treat as the default.
                            Row(
                                    Modifier.fillMaxWidth().padding(top = 7.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                        localize(
                                                "Zeitraum",
                                                "الفترة",
                                                "Time window",
                                        ),
                                        color = Mz.muted,
                                        fontSize = 12.5.sp,
                                        modifier = Modifier.weight(1f),
                                )
                                listOf(
                                        24,
                                        6,
                                        1,
                                ).forEach { hours ->
                                    val on = since.value == hours
                                    // Highlighting uses plain equality, so a value of since
                                    // outside 24, 6 and 1 lights no chip here. filterCount still
                                    // counts such a value, and the summary still labels it with
                                    // meet_h6.
                                    Box(
                                            Modifier.clip(
                                                            RoundedCornerShape(
                                                                    8.dp,
                                                            ),
                                                    )
                                                    .background(
                                                            if (on)
                                                                    Mz.gold
                                                            else Color.Transparent,
                                                            RoundedCornerShape(8.dp),
                                                    )
                                                    .border(1.dp, Mz.line, RoundedCornerShape(8.dp)).padding(start = 9.dp, end = 9.dp, top = 5.dp)
                                                    .clickable(
                                                            onClick = {
                                                                    since.value = hours
                                                            },
                                                    ),
                                    ) {
                                        // The label key is chosen by hour: 1 maps to meet_h1, 6 to
                                        // meet_h6, and anything else, which here is only 24, to
                                        // meet_h24.
                                        Text(
                                                T(
                                                        when (hours) {
                                                            1 -> "meet_h1"
                                                            6 -> "meet_h6"
                                                            else -> "meet_h24"
                                                        },
                                                ),
                                                color = if (on)
                                                        Mz.onGold
                                                else Mz.text,
                                                fontSize = 11.sp,
                                        )
                                    }
                                }
                            }
                            // Map control: recenter on me
                            Row(
                                    Modifier.fillMaxWidth().padding(top = 7.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                        localize(
                                                "Karte",
                                                "الخريطة",
                                                "Map",
                                        ),
                                        color = Mz.muted,
                                        fontSize = 12.5.sp,
                                        modifier = Modifier.weight(1f),
                                )
                                // This chip acts only when here is non-null, and then it calls
                                // useLoc; when no location is known, tapping it changes nothing.
                                Box(
                                        Modifier.clip(
                                                        RoundedCornerShape(
                                                                8.dp,
                                                        ),
                                                )
                                                .background(
                                                        Mz.sunken,
                                                        RoundedCornerShape(
                                                                8.dp,
                                                        ),
                                                )
                                                .border(1.dp, Mz.line, RoundedCornerShape(8.dp))
                                                .clickable(
                                                        onClick = {
                                                            if (here.value !=
                                                                            null
                                                            )
                                                                    useLoc()
                                                        },
                                                )
                                                .padding(start = 10.dp, end = 10.dp, top = 6.dp, bottom = 6.dp),
                                ) {
                                    Text(
                                            localize(
                                                    "📍 Auf mich zentrieren",
                                                    "📍 توسيط عليّ",
                                                    "📍 Center on me",
                                            ),
                                            color = Mz.text,
                                            fontSize = 11.5.sp,
                                    )
                                }
                            }
                        }
                    }
            // The category row scrolls horizontally using the hoisted catRow state, so the caller
            // keeps its scroll position across recompositions. The fixed "all" item comes first,
            // followed by one chip per MEET_CATS entry.
            LazyRow(
                    state = catRow,
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
            ) {
                // The "all" key and the keys taken from MEET_CATS share one key space, and LazyRow
                // requires unique keys. No entry's first value may therefore equal "all" or repeat
                // another entry's.
                item("all") {
                    CategoryChip(prefs, "", T("meet_all"), cat)
                }
                items(
                        MEET_CATS,
                        key = { it.first },
                ) {
                    // Every chip receives prefs, its entry's first value, null and the same cat
                    // state object, so all chips read and write one shared selection holder.
                    CategoryChip(prefs, it.first, null, cat)
                }
            }
            // Hides the keyboard and reloads the posts.
            val search = {
                hideKb()
                reload.intValue = reload.intValue + 1
            }
            // Search field — route mode swaps this for From/To.
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // When route is true, two place fields sit side by side with an arrow between
                // them; otherwise a single field is bound to q, capped at 80 characters. All
                // fields and the button share search, which hides the keyboard and then increments
                // reload. Using a counter rather than a flag means every search produces a new
                // value, for example 3 → 4 → 5, so a repeated search with unchanged text still
                // registers as a change.
                if (route) {
                        PlaceField(
                                from.value,
                                {
                                    from.value = it.take(60)
                                    // Any typed edit clears fromId, so an id chosen from a
                                    // suggestion never stays paired with text the user has since
                                    // changed; the input is also capped at 60 characters.
                                    fromId.value = ""
                                },
                                "🚩 " + T("meet_from_ph"),
                                search,
                                Modifier.weight(1f),
                                null,
                                { hit ->
                                    fromId.value = hit.id
                                    // Picking a hit stores its id and searches immediately,
                                    // without waiting for the search button.
                                    search()
                                },
                        )
                        // The two place fields split the width equally through weight(1f), and the
                        // arrow takes only its own width.
                        Text(" → ", color = Mz.muted)
                        PlaceField(
                                to.value,
                                {
                                    to.value = it.take(60)
                                    // The to field follows the same rule as the from field:
                                    // editing the text clears toId and caps it at 60 characters.
                                    toId.value = ""
                                },
                                "🏁 " + T("meet_to_ph"),
                                search,
                                Modifier.weight(1f),
                                null,
                                { hit ->
                                    toId.value = hit.id
                                    // As with the from field, choosing a hit stores toId and runs
                                    // search at once.
                                    search()
                                },
                        )
                }
                else SmallField(
                        q.value,
                        { q.value = it.take(80) },
                        "🔎 " + T("meet_q_ph"),
                        search,
                        Modifier.weight(1f),
                )
                // The spacer keeps a fixed 6 dp gap between the weighted field or fields and the
                // search button.
                Spacer(Modifier.width(6.dp))
                // The button is 38 dp tall with a 19 dp corner radius, half its height, which
                // gives it fully rounded ends. It runs the same search lambda that the fields
                // receive.
                Box(
                        Modifier.height(38.dp).clip(RoundedCornerShape(19.dp)).background(Mz.sunken).border(1.dp, Mz.line, RoundedCornerShape(19.dp)).clickable { search() }.padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center,
                ) {
                    Text(T("doc_search"), color = Mz.text, fontSize = 13.sp)
                }
            }
        }
}

/** Meetup fetch: waits briefly, builds the query string (r, far, since, cat, lat, lng,
 *  then from, to, fromId, toId on a route or q otherwise) and assigns mine/near. */
internal class Meet360MeetupsLoader(
    private val app: MzApp,
    private val ctx: Context,
    private val hereState: MutableState<Here?>,
    private val route: Boolean,
    private val radiusState: MutableIntState,
    private val allState: MutableState<Boolean>,
    private val sinceState: MutableState<Int>,
    private val catState: MutableState<String>,
    private val fromState: MutableState<String>,
    private val toState: MutableState<String>,
    private val fromIdState: MutableState<String>,
    private val toIdState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val mineState: MutableState<List<JSONObject>>,
    private val nearState: MutableState<List<JSONObject>?>,
) {

    suspend fun load() {
        // delay is cancellable, so if the calling coroutine is cancelled within these 350 ms no
        // request is sent.
        delay(350)
        val here = hereState.value
        // Example: radius 5, all off, since 7, no category, no position, q "café bar" gives
        // "r=5&far=0&since=7&q=caf%C3%A9+bar".
        val parts = mutableListOf("r=${radiusState.intValue}")
        if (!allState.value) parts += "far=0"
        parts += "since=${sinceState.value}"
        if (catState.value.isNotEmpty()) parts += "cat=${catState.value}"
        if (here != null) { parts += "lat=${here.lat}"; parts += "lng=${here.lng}" }
        if (route) {
            // Free text is trimmed and URL-encoded as UTF-8 (spaces become '+'); the id values
            // below are appended as stored.
            if (fromState.value.isNotBlank()) parts += "from=" + enc(fromState.value.trim())
            if (toState.value.isNotBlank()) parts += "to=" + enc(toState.value.trim())
            if (fromIdState.value.isNotEmpty()) parts += "fromId=${fromIdState.value}"
            if (toIdState.value.isNotEmpty()) parts += "toId=${toIdState.value}"
        } else if (queryState.value.isNotBlank()) {
            parts += "q=" + enc(queryState.value.trim())
        }
        try {
            val j = app.api.get("/api/meetups?" + parts.joinToString("&"))
            // A missing key yields an empty list, not null.
            mineState.value = parse(j.optJSONArray("mine"))
            nearState.value = parse(j.optJSONArray("near"))
        } catch (e: ApiError) {
            toast(ctx, I18n.err(e.code))
            // mine keeps its previous value; near is replaced only if still null, so it never
            // stays null after a failure.
            if (nearState.value == null) nearState.value = emptyList()
        }
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun parse(a: JSONArray?): List<JSONObject> {
        if (a == null) return emptyList()
        val out = mutableListOf<JSONObject>()
        // Entries that are not objects are skipped.
        for (i in 0 until a.length()) a.optJSONObject(i)?.let { out += it }
        return out
    }
}

/** Business actions for a Meet360 card; every action bumps [reload] afterwards. */
suspend fun meet360Act(x: JSONObject, what: String, app: MzApp, ctx: Context,
                       onOpenChat: (String) -> Unit, reload: MutableIntState) {
    try {
        val id = x.str("id")
        when (what) {
            "join" -> { val r = app.api.post("/api/meetups/$id/join")
                // The toast only shows once the server reports the seat as joined.
                if (r.optJSONObject("meetup")?.bool("joined") == true) toast(ctx, "🙌 ${T("meet_joined")}")
                app.hub.refresh() }
            "fav" -> { val o = x.optJSONObject("owner") ?: JSONObject()
                // The card's cached owner fav flag picks delete or put, and the toast reads the
                // same flag, so it names the action just sent.
                if (o.bool("fav")) app.api.delete("/api/me/favs/${o.str("id")}")
                else app.api.put("/api/me/favs/${o.str("id")}")
                toast(ctx, if (o.bool("fav")) T("fav_removed") else "⭐ ${T("fav_added")}") }
            "sold" -> app.api.post("/api/meetups/$id/sold")
            "close" -> app.api.post("/api/meetups/$id/close")
            "del" -> app.api.delete("/api/meetups/$id")
            "write" -> {
                val o = x.optJSONObject("owner") ?: JSONObject()
                // Opens a chat with the owner: the list is refreshed without a toast
                // and the conversation opens straight away.
                val r = app.api.post("/api/chats",
                    json("members" to JSONArray(listOf(o.str("id")))))
                val chat = r.optJSONObject("chat")
                app.hub.refresh()
                // If the reply has no chat object, the list still refreshes but no conversation
                // opens.
                chat?.str("id")?.let { onOpenChat(it) }
            }
        }
        // This runs for any value of what, even an unknown one, but an ApiError skips it and shows
        // the error toast instead.
        reload.intValue += 1
    } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
}

/** Resolves the current position once, if it is not known yet, and stores it in `here`. */
internal class Meet360LocateHere(
    private val ctx: Context,
    private val hereState: MutableState<Here?>,
) {

    suspend fun run() {
        // Does nothing if a position is stored; `here` changes only when locate reports success.
        if (hereState.value == null) Place.locate(ctx) { ok -> if (ok) hereState.value = Place.get(ctx) }
    }
}

/** Turns `headOn` on while the list is scrolled to the top. */
internal class Meet360HeadOnUpdater(
    private val atTop: State<Boolean>,
    private val headOn: MutableState<Boolean>,
) {

    suspend fun run() {
        // Only ever sets true; leaving the top does not switch it off here.
        if (atTop.value) headOn.value = true
    }
}

/**
 * One item with a prompt box whose button runs useLoc.
 */
internal fun meet360LocationItem(useLoc: () -> Unit): LazyListScope.() -> Unit = {
    item { EmptyBox("📍 ${T("meet_need_loc")}", T("meet_loc_use"), useLoc) }
}

internal fun meet360NewItem(
    all: MutableState<Boolean>,
    r: MutableIntState,
    creating: MutableState<Boolean>,
): LazyListScope.() -> Unit = {
    item {
        // With all set, shows meet_none_all; otherwise meet_none with {r} replaced by r, e.g. 5.
        EmptyBox(
            if (all.value) T("meet_none_all") else T("meet_none").replace("{r}", "${r.intValue}"),
            "＋ ${T("meet_new")}"
        ) { creating.value = true }
    }
}

internal fun meet360NoneNearItem(r: MutableIntState): LazyListScope.() -> Unit = {
    item {
        // Same meet_none text as the empty box; reading r.intValue here refreshes the line
        // whenever r changes.
        Text(
            T("meet_none").replace("{r}", "${r.intValue}"),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = Mz.muted,
            fontSize = 13.sp,
        )
    }
}

/**
 * Adds a single list item holding this pair of cards; report taps store CardRow's value in
 * reportId.
 */
internal fun meet360CardRow(
    pair: List<JSONObject>,
    cardMax: Dp,
    act: (JSONObject, String) -> Unit,
    onOpenChat: (String) -> Unit,
    reportId: MutableState<String?>,
): LazyListScope.() -> Unit = {
    item { CardRow(pair, cardMax, act, onOpenChat, { reportId.value = it }) }
}

/** One category pill; [text] overrides the emoji + name label ("" = all). */
@Composable
internal fun CategoryChip(prefs: SharedPreferences, cat: String, text: String?, catState: MutableState<String>) {
    val em = MEET_CATS.firstOrNull { it.first == cat }?.second
    val label = text ?: "$em ${T("mc_$cat")}"
    val sel = catState.value == cat
    // Keyed on cat and prefs, so each pill keeps one click handler across recompositions.
    val click = remember(cat, prefs) { Meet360CategoryPick(cat, prefs, catState) }
    CatPill(label, sel, click)
}

internal class Meet360CategoryPick(
    private val k: String,
    private val prefs: SharedPreferences,
    private val catState: MutableState<String>,
) : () -> Unit {
    /**
     * Selects `k` and persists it under `cat`; apply() writes asynchronously.
     */
    override fun invoke() {
        catState.value = k
        prefs.edit()
            .putString("cat", k)
            .apply()
    }
}

/** يرفع الصور المختارة إلى اللقاء ثم يطلب إعادة تحميل البطاقة. */
suspend fun meetCardAddPhotos(ctx: Context, x: JSONObject, uris: List<Uri>,
                               act: (JSONObject, String) -> Unit) {
    uploadMeetPhotos(ctx, x.str("id"), uris)
    // Reload is asked for only after the upload returns. An exception from the upload skips it.
    act(x, "reload")
}

/** Business action of the report sheet. */
suspend fun meetReport(app: MzApp, id: String, ctx: Context, onClose: () -> Unit,
                       why: MutableState<String>) {
    try {
        app.api.post("/api/meetups/$id/report", json("why" to why.value))
        // onClose runs only after the post succeeds, so on an ApiError the sheet stays open and
        // why.value is kept.
        toast(ctx, "✓ ${T("meet_reported")}"); onClose()
    } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
}

/** Small label of the seats/need field in the new-meet sheet. */
@Composable fun NewMeetSheetLabel(route: Boolean) =
    Text("👥 ${T(if (route) "meet_f_seats" else "meet_f_need")}",
        maxLines = 1, overflow = TextOverflow.Ellipsis)

/** Meetup categories: key (label `mc_<key>`) and emoji; "ride" switches to the from/to route search. */
val MEET_CATS = listOf("ride" to "🚗", "coffee" to "☕", "food" to "🍽", "walk" to "🚶", "sport" to "⚽", "games" to "🎲",
    "music" to "🎵", "study" to "📚", "kids" to "🧸", "help" to "🤝", "market" to "🏷", "other" to "✨")

/** Meet 360: meetups near the device's location, filters, categories, search and the new-meetup sheet. Actions run on the main thread (their toasts need it). */
@Composable
fun Meet360Screen(onMsg: (String) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current; val app = MzApp.app; val scope = rememberCoroutineScope { Dispatchers.Main }
    val prefs = remember { ctx.getSharedPreferences("mz_ui", Context.MODE_PRIVATE) }
    val here = remember { mutableStateOf(Place.get(ctx)) }
    val r = remember { mutableIntStateOf(prefs.getInt("r", 25)) }
    val all = remember { mutableStateOf(true) }; val since = remember { mutableStateOf(24) }
    val cat = remember { mutableStateOf(prefs.getString("cat", "") ?: "") }
    val from = remember { mutableStateOf("") }; val fromId = remember { mutableStateOf("") }
    val to = remember { mutableStateOf("") }; val toId = remember { mutableStateOf("") }
    val q = remember { mutableStateOf("") }; val reload = remember { mutableIntStateOf(0) }
    val mine = remember { mutableStateOf(emptyList<JSONObject>()) }
    val near = remember { mutableStateOf<List<JSONObject>?>(null) }
    val creating = remember { mutableStateOf(false) }; val showFilter = remember { mutableStateOf(false) }
    val headOn = remember { mutableStateOf(true) }; val reportId = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState(); val catRow = rememberLazyListState()
    val route = cat.value == "ride"
    val kb = LocalSoftwareKeyboardController.current; val focus = LocalFocusManager.current
    val locate = { Place.locate(ctx) { ok -> if (ok) here.value = Place.get(ctx) else toast(ctx, T("meet_need_loc")) } }
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) locate() }
    val useLoc = {
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) locate()
        else perm.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
    }
    val atTop = remember { derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 } }
    val conn = remember { HeadOnScrollConnection(headOn) }
    LaunchedEffect(Unit) { Meet360LocateHere(ctx, here).run() }
    LaunchedEffect(atTop.value) { Meet360HeadOnUpdater(atTop, headOn).run() }
    LaunchedEffect(here.value, r.intValue, all.value, since.value, cat.value, reload.intValue) {
        Meet360MeetupsLoader(app, ctx, here, route, r, all, since, cat, from, to, fromId, toId, q, mine, near).load()
    }
    val act: (JSONObject, String) -> Unit = { x, what -> scope.launch { meet360Act(x, what, app, ctx, onMsg, reload) } }
    BoxWithConstraints(Modifier.fillMaxSize().background(Mz.bg), contentAlignment = Alignment.TopCenter) {
        Meet360ScreenContent(conn, listState, act, onMsg, route, useLoc, headOn, catRow, prefs, { kb?.hide(); focus.clearFocus() },
            onBack, creating, all, since, here, r, showFilter, cat, reload, from, fromId, to, toId, q, mine, reportId, near)
        if (creating.value) NewMeetSheet(app, route, cat.value, here.value, { creating.value = false }) { reload.intValue += 1 }
        reportId.value?.let { id ->
            val why = remember(id) { mutableStateOf("") }
            Sheet({ reportId.value = null }) {
                Text(T("meet_report"), color = Mz.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                SmallField(why.value, { why.value = it.take(300) }, T("meet_why"), {}, Modifier.fillMaxWidth().padding(vertical = 10.dp))
                BigBtn(T("send"), Modifier.fillMaxWidth()) { scope.launch { meetReport(app, id, ctx, { reportId.value = null }, why) } }
            }
        }
    }
}

/** Bottom sheet over a dimmed screen; a tap outside closes it. */
@Composable
private fun BoxScope.Sheet(onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onClose))
    MzCard(Modifier.align(Alignment.BottomCenter).widthIn(max = 720.dp).fillMaxWidth(), RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)) {
        Column(Modifier.padding(16.dp), content = content)
    }
}

/** New meetup: title, details, seats/people wanted, from/to on a ride; posted at the device's location. */
@Composable
private fun BoxScope.NewMeetSheet(app: MzApp, route: Boolean, cat: String, here: Here?, onClose: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current; val scope = rememberCoroutineScope { Dispatchers.Main }
    var title by remember { mutableStateOf("") }; var text by remember { mutableStateOf("") }; var seats by remember { mutableStateOf("") }
    var from by remember { mutableStateOf("") }; var to by remember { mutableStateOf("") }
    var fromId by remember { mutableStateOf("") }; var toId by remember { mutableStateOf("") }
    Sheet(onClose) {
        Text("＋ ${T("meet_new")}", color = Mz.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        SmallField(title, { title = it.take(80) }, T("meet_f_title"), {}, Modifier.fillMaxWidth().padding(top = 10.dp))
        SmallField(text, { text = it.take(500) }, T("meet_f_text"), {}, Modifier.fillMaxWidth().padding(top = 8.dp))
        if (route) Row(Modifier.padding(top = 8.dp)) {
            PlaceField(from, { from = it.take(60); fromId = "" }, "🚩 " + T("meet_from_ph"), {}, Modifier.weight(1f), null) { fromId = it.id }
            Text(" → ", color = Mz.muted)
            PlaceField(to, { to = it.take(60); toId = "" }, "🏁 " + T("meet_to_ph"), {}, Modifier.weight(1f), null) { toId = it.id }
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { NewMeetSheetLabel(route) }
            SmallField(seats, { seats = it.filter(Char::isDigit).take(3) }, "0", {}, Modifier.width(80.dp))
        }
        Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BigBtn(T("meet_cancel"), Modifier.weight(1f), primary = false, onClick = onClose)
            BigBtn(T("meet_post"), Modifier.weight(1f), enabled = title.isNotBlank()) {
                scope.launch {
                    try {
                        app.api.post("/api/meetups", json("title" to title.trim(), "text" to text.trim(), "cat" to cat.ifEmpty { "other" },
                            "lat" to here?.lat, "lng" to here?.lng, "seats" to seats.toIntOrNull(),
                            "from" to from.trim().ifEmpty { null }, "to" to to.trim().ifEmpty { null },
                            "fromId" to fromId.ifEmpty { null }, "toId" to toId.ifEmpty { null }))
                        onClose(); onDone()
                    } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
                }
            }
        }
    }
}

@Composable private fun MeetTitle(t: String) = Box(Modifier.padding(horizontal = 16.dp)) { Sec(t) }
@Composable fun MeetMineTitle() = MeetTitle(T("meet_mine"))
@Composable fun MeetListTitle() = MeetTitle(T("meet_list"))
@Composable fun MeetFarTitle() = MeetTitle(T("meet_far"))
@Composable fun MeetLoadingItem() = Box(Modifier.padding(horizontal = 16.dp)) { Empty(T("updating")) }
@Composable fun MeetFooter() = Box(Modifier.padding(horizontal = 16.dp)) { Empty(T("meet_end")) }

/** Cards per list row: two side by side on a wide screen, one otherwise. */
fun rowsOf(list: List<JSONObject>, wide: Boolean): List<List<JSONObject>> = list.chunked(if (wide) 2 else 1)

/** Prompt box with one button. */
@Composable
fun EmptyBox(text: String, button: String, onClick: () -> Unit) {
    MzCard(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text, color = Mz.muted, fontSize = 13.sp)
            BigBtn(button, Modifier.padding(top = 10.dp), onClick = onClick)
        }
    }
}

/** One row of one or two meetup cards, each at most [cardMax] tall. */
@Composable
fun CardRow(pair: List<JSONObject>, cardMax: Dp, act: (JSONObject, String) -> Unit, onOpenChat: (String) -> Unit, onReport: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        for (x in pair) MeetCard(x, Modifier.weight(1f).heightIn(max = cardMax), act, onReport)
    }
}

/** A meetup: category, title, details, place, owner and the actions for its owner or for others. */
@Composable
private fun MeetCard(x: JSONObject, mod: Modifier, act: (JSONObject, String) -> Unit, onReport: (String) -> Unit) {
    val ctx = LocalContext.current; val scope = rememberCoroutineScope { Dispatchers.Main }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) scope.launch { try { meetCardAddPhotos(ctx, x, uris, act) } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) } }
    }
    val owner = x.optJSONObject("owner") ?: JSONObject()
    val em = MEET_CATS.firstOrNull { it.first == x.str("cat") }?.second ?: ""
    MzCard(mod) {
        Column(Modifier.padding(12.dp).verticalScroll(rememberScrollState())) {
            Text("$em ${x.str("title")}", color = Mz.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (x.str("text").isNotEmpty()) Text(x.str("text"), color = Mz.muted, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            val where = if (x.has("from") || x.has("to")) "${x.str("from")} → ${x.str("to")}" else x.str("place")
            val dist = if (x.has("dist")) " · ${x.optDouble("dist")} ${T("km")}" else ""
            Text("📍 $where$dist · 👥 ${x.optInt("count")}" + (if (x.has("seats")) "/${x.optInt("seats")}" else ""), color = Mz.ink2, fontSize = 12.sp)
            Text("${owner.str("name")} · ${fmtWhen(x.long("at"))}", color = Mz.ink2, fontSize = 11.sp)
            val photos = x.optJSONArray("photos").strings()
            if (photos.isNotEmpty()) Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (p in photos.take(4)) AsyncImage(abs(p), null, Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
            }
            if (x.bool("sold") || x.bool("closed")) Chip(T(if (x.bool("sold")) "meet_sold" else "meet_closed"), Modifier.padding(top = 6.dp))
            Row(Modifier.padding(top = 8.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                if (x.bool("mine")) {
                    CatPill("📷 ${T("meet_photos")}", false) { pick.launch("image/*") }
                    if (!x.bool("sold") && !x.bool("closed")) {
                        CatPill(T("meet_sold"), false) { act(x, "sold") }
                        CatPill(T("meet_close"), false) { act(x, "close") }
                    }
                    CatPill(T("delete"), false) { act(x, "del") }
                } else {
                    CatPill(T(if (x.bool("joined")) "meet_leave" else "join"), x.bool("joined")) { act(x, "join") }
                    CatPill(if (owner.bool("fav")) "★" else "☆", owner.bool("fav")) { act(x, "fav") }
                    CatPill("💬 ${T("meet_write")}", false) { act(x, "write") }
                    CatPill("⚑ ${T("meet_report")}", false) { onReport(x.str("id")) }
                }
            }
        }
    }
}

/** One-line text field with a placeholder; the keyboard's search key runs [onSearch]. */
@Composable
fun SmallField(value: String, onChange: (String) -> Unit, placeholder: String, onSearch: () -> Unit, modifier: Modifier = Modifier) {
    BasicTextField(value, onChange, modifier.height(38.dp).clip(RoundedCornerShape(19.dp)).background(Mz.sunken)
        .border(1.dp, Mz.line, RoundedCornerShape(19.dp)), singleLine = true,
        textStyle = TextStyle(color = Mz.text, fontSize = 14.sp), cursorBrush = SolidColor(Mz.gold),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { onSearch() }),
    ) { inner ->
        Box(Modifier.padding(horizontal = 14.dp), contentAlignment = Alignment.CenterStart) {
            if (value.isEmpty()) Text(placeholder, color = Mz.muted, fontSize = 14.sp, maxLines = 1)
            inner()
        }
    }
}

/** Place text field with suggestions from /api/places; picking one sets the text, then calls [onHit]. */
@Composable
fun PlaceField(value: String, onChange: (String) -> Unit, placeholder: String, onSearch: () -> Unit, modifier: Modifier = Modifier,
               label: String? = null, onHit: (PlaceHit) -> Unit) {
    var hits by remember { mutableStateOf(emptyList<PlaceHit>()) }
    LaunchedEffect(value) {
        delay(250)
        hits = if (value.trim().length < 2) emptyList() else try {
            MzApp.app.api.get("/api/places?q=" + URLEncoder.encode(value.trim(), "UTF-8")).optJSONArray("places")
                .objects { PlaceHit(it.str("id"), it.str("name"), it.str("sub")) }.filter { it.name != value }
        } catch (e: ApiError) { emptyList() }
    }
    Column(modifier) {
        if (label != null) Text(label, color = Mz.muted, fontSize = 12.sp)
        SmallField(value, onChange, placeholder, onSearch, Modifier.fillMaxWidth())
        for (h in hits.take(5)) Text(h.name + (if (h.sub.isNotEmpty()) " · ${h.sub}" else ""), color = Mz.text, fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth().clickable { onChange(h.name); hits = emptyList(); onHit(h) }.padding(8.dp))
    }
}

/** Uploads the picked pictures (JPEG) to a meetup. */
suspend fun uploadMeetPhotos(ctx: Context, meetupId: String, uris: List<Uri>) = withContext(Dispatchers.IO) {
    val api = MzApp.app.api
    for (u in uris) {
        val jpg = Media.decode(ctx, u, Media.MAX_SIDE)?.let { Media.jpeg(it, 85) } ?: continue
        val req = Request.Builder().url("$BASE/api/meetups/$meetupId/photos").post(jpg.toRequestBody("image/jpeg".toMediaType()))
            .apply { api.authHeader()?.let { header("Authorization", it) } }.build()
        api.http.newCall(req).execute().use { if (!it.isSuccessful) throw ApiError(runCatching { JSONObject(it.body!!.string()).optString("error") }.getOrNull().orEmpty().ifEmpty { "generic" }) }
    }
}
