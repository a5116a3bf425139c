package com.mireto.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mireto.app.MzApp
import com.mireto.app.data.abs
import com.mireto.app.data.bool
import com.mireto.app.data.str

import org.json.JSONObject

val STORY_BGS = listOf("#5b3fd1", "#1f9d63", "#d2453b", "#e6942a", "#1c7fbf", "#c2307a", "#0a1226")

@Composable
fun StoriesRow() {
    val app = MzApp.app
    var groups by remember { mutableStateOf<List<StoryGroup>>(emptyList()) }
    var version by remember { mutableIntStateOf(0) }
    var selected by remember { mutableStateOf<StoryGroup?>(null) }
    var writerOpen by remember { mutableStateOf(false) }
    var viewerOfficial by remember { mutableStateOf(false) } // عند إغلاق العارض يُفتح الكاتب ومعه كون القصة رسمية

    LaunchedEffect(version) {
        // Any failure in the request or parsing keeps the previous list instead of clearing the
        // row.
        groups = runCatching {
            val r = app.api.get("/api/stories")
            (r.optJSONArray("groups") ?: return@runCatching emptyList()).let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val g = arr.optJSONObject(i) ?: return@mapNotNull null
                    // A group without an owner object is still built from an empty object rather
                    // than dropped.
                    val osy = g.optJSONObject("owner") ?: JSONObject()
                    // A missing items array gives an empty list, and non-object entries are
                    // skipped.
                    val items = g.optJSONArray("items")?.let { ia ->
                        (0 until ia.length()).mapNotNull { j -> ia.optJSONObject(j) }
                    } ?: emptyList()
                    StoryGroup(osy.str("id"), osy.str("name"), osy.str("avatar").abs(),
                        g.bool("me"), g.bool("unseen"), items, g.bool("official"), g.bool("admin"))
                }
            }
        }.getOrDefault(groups)
    }
    // أحداث المركز اللحظية تعيد تحميل الشريط
    LaunchedEffect(Unit) { app.hub.events.collect { version++ } }

    val me = app.session.user
    // Only the first group flagged as mine gets the "mine" ring, while every such group is left
    // out below.
    val myGroup = groups.firstOrNull { it.me }
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
        .padding(horizontal = 10.dp, vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // دائرة "قصّتي": فيها قصة -> شاهدها؛ بلا قصة -> افتح صانع القصص
        StoryRing(label = T("st_mine"), name = me?.name ?: "", avatar = me?.avatar ?: "",
            hasStory = myGroup != null, isMe = true,
            onClick = { if (myGroup != null) selected = myGroup else writerOpen = true })
        groups.filter { !it.me }.forEach { g ->
            // الرسمية تُعرض باسمها كاملاً، والبقية بالاسم الأول
            val label = if (g.official) g.name else g.name.substringBefore(' ')
            // If a name has no space, substringBefore returns the whole name, so "First Last"
            // shows as "First" and "Single" stays "Single".
            StoryRing(label, g.name, g.avatar, hasStory = true, unseen = g.unseen, onClick = { selected = g })
        }
    }

    selected?.let { g ->
        StoryViewer(g,
            onClose = {
                viewerOfficial = g.official
                selected = null; writerOpen = true
            },
            onNext = { selected = null; version++ })
    }
    // Closing resets the official flag so the next writer opened from the "mine" ring starts
    // non-official.
    if (writerOpen) StoryWriter(open = viewerOfficial, onClose = { writerOpen = false; viewerOfficial = false; version++ })
}
