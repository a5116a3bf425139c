/*
 * Renders the upper part of the meet screen. It stacks a header with an optional back button and a
 * create button, a one-line summary of the active location and time filters with a filter toggle,
 * an optional filter card, a scrollable category chip row, and either a free-text search field or
 * a pair of from/to place fields. Every piece of state arrives as a MutableState or
 * MutableIntState, so this composable only reads and writes values that the caller owns and
 * observes. Filter taps write all, r and since directly, and a search is signalled by incrementing
 * reload after the keyboard is hidden.
 */
package com.mireto.app.ui

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws the header, filters, categories and search row from hoisted state. all, r and since
 * describe the post filter: all posts or the km value in r, and a window of 24, 6 or 1. A null
 * here switches the summary row to the location prompt, cat is handed to every CategoryChip, and q
 * is used when route is false, with from, fromId, to and toId used when it is true. The function
 * never moves creating, showFilter or reload back: it only sets creating to true, flips showFilter
 * and counts reload up.
 */
@Composable
internal fun AnimatedVisibilityScope.MeetScreenContent(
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
            val h = { de: String, ar: String, en: String ->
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
                        "🌍 " + (if (all.value) h(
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
                    // h returns the Arabic or English string when I18n.lang is "ar" or "en" and
                    // falls back to the German one for any other value. The count suffix appears
                    // only when filterCount is above zero, for example "⚙ Filter (1)".
                    Text(
                            "⚙ ${h("Filter", "فلتر", "Filter")}" + if (filterCount >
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
                                        h(
                                                "Umkreis",
                                                "المسافة",
                                                "Radius",
                                        ) + ": " + h(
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
                                            h(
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
                                        h(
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
                                ).forEach { h2 ->
                                    val on = since.value == h2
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
                                                                    since.value = h2
                                                            },
                                                    ),
                                    ) {
                                        // The label key is chosen by hour: 1 maps to meet_h1, 6 to
                                        // meet_h6, and anything else, which here is only 24, to
                                        // meet_h24.
                                        Text(
                                                T(
                                                        when (h2) {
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
                                        h(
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
                                            h(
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
                    CategoryChip(prefs, "meet_all", null, cat)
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
                                { it ->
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
                                { it ->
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
                        { it -> q.value = it.take(80) },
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
