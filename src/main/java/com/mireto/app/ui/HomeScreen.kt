/*
 * Builds the home screen from two hub flows: chats and presence. The centre shows either the chat
 * list, filtered by the requests toggle, or the call log. Three dialog flags are MutableStates
 * handed to the "+" menu content, which opens the new-chat and new-group dialogs composed below
 * the main column. Both dialogs take their people from `rememberPeople`: members of existing chats
 * while the query is blank, otherwise a debounced server search. The call log shows the cached
 * JSON for its path at once and swaps in fresh rows once the fetch returns.
 */
package com.mireto.app.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.GroupAdd
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.Chat
import com.mireto.app.data.abs
import com.mireto.app.data.bool
import com.mireto.app.data.json
import com.mireto.app.data.long
import com.mireto.app.data.objects
import com.mireto.app.data.str
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Home: stories, greeting card, chats (and requests) or the call log, new chat/group, menu. */
@Composable
fun HomeScreen(nav: HomeNav) {
    val app = MzApp.app
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a `State` rather than a delegated value, because the tabs item receives the `State`
    // itself.
    val chats = app.hub.chats.collectAsState()
    val presence by app.hub.presence.collectAsState()
    // `false` lists ordinary chats and `true` lists requests, matched against each chat's
    // `request` flag further down.
    val requests = remember { mutableStateOf(false) }
    // The three dialog and menu flags are passed as `MutableState` so that `ChatListMenuContent`
    // can set them.
    val newMenu = remember { mutableStateOf(false) }
    val newChat = remember { mutableStateOf(false) }
    val newGroup = remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    var calls by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // With no session user, `me` is empty, and `c.other("")` is then asked to pick the other
    // member.
    val me = app.session.user?.id ?: ""

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, end = 10.dp, top = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Mireto", Modifier.weight(1f), color = Mz.text, fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = Mz.display)
            Box {
                CircleBtn(Icons.Rounded.Add, T("new_chat")) { newMenu.value = true }
                DropdownMenu(newMenu.value, { newMenu.value = false }) {
                    ChatListMenuContent(newMenu, newChat, newGroup)
                }
            }
            Spacer(Modifier.width(8.dp))
            Box {
                CircleBtn(Icons.Rounded.MoreVert, T("set_more")) { menu = true }
                DropdownMenu(menu, { menu = false }) {
                    // The admin area is offered to admins only.
                    for ((key, go) in listOfNotNull("settings_app" to nav.onSettings, "home_profile" to nav.onProfileEdit,
                        "home_contacts" to nav.onAddContact, "look_title" to nav.onChatLook, "ring_title" to nav.onRing,
                        ("adm_title" to { nav.onOpenRoute("admin", T("adm_title")) }).takeIf { app.session.user?.admin == true },
                        "home_sign_out" to nav.onSignOut))
                        // The menu is closed before the chosen action runs.
                        DropdownMenuItem(text = { Text(T(key)) }, onClick = { menu = false; go() })
                }
            }
        }

        Box(Modifier.weight(1f)) {
            // The chat list leaves composition while calls are shown, but `listState` is
            // remembered here, so its scroll position survives the switch.
            if (calls) CallsList(nav.onCallRow, nav.onOpenChat, nav.onProfile)
            else LazyColumn(Modifier.fillMaxSize(), state = listState) {
                item { StoriesRow() }
                // The bell row is the greeting card; its bell opens the notifications.
                item { ChatListBellItem(nav.onNotif) }
                item { ChatListTabsItem(chats, requests) }
                // Only chats whose `request` flag equals the toggle are shown.
                val shown = chats.value.filter { it.request == requests.value }
                // The empty hint replaces only the rows, so the stories, greeting and tabs stay
                // visible above it.
                if (shown.isEmpty()) item { Box(Modifier.padding(horizontal = 16.dp)) { Empty(T("n_empty")) } }
                items(shown, key = { it.id }) { c ->
                    val other = c.other(me)
                    // Live presence for the other member wins over that member's stored `online`
                    // flag. With no other member, for example in a group, the expression is `null
                    // == true`, which is `false`, so no dot is shown.
                    ChatRow(c, other?.let { presence[it.id]?.first ?: it.online } == true) { nav.onOpenChat(c.id) }
                }
            }
        }

        NavigationBar(containerColor = Mz.card) {
            val colors = NavigationBarItemDefaults.colors(selectedIconColor = Mz.onGold, indicatorColor = Mz.gold,
                unselectedIconColor = Mz.muted, selectedTextColor = Mz.text, unselectedTextColor = Mz.muted)
            @Composable fun Tab(icon: ImageVector, key: String, on: Boolean, go: () -> Unit) =
                NavigationBarItem(on, go, { Icon(icon, null) }, label = { Text(T(key), maxLines = 1) }, colors = colors)
            // Chats again while on top of them scrolls the list back to the top.
            Tab(Icons.Rounded.ChatBubble, "nav_chats", !calls) {
                // While calls are shown, the first tap only switches back to chats; a further tap
                // then scrolls to the top.
                if (calls) calls = false else scope.launch { listState.animateScrollToItem(0) }
            }
            Tab(Icons.Rounded.Phone, "home_calls", calls) { calls = true }
            // These three tabs are never drawn as selected, because they navigate away instead of
            // switching the centre area.
            Tab(Icons.Rounded.Explore, "nav_meet", false) { nav.onOpenRoute("meet", T("nav_meet")) }
            Tab(Icons.Rounded.Event, "nav_meetings", false) { nav.onOpenRoute("meetings", T("nav_meetings")) }
            Tab(Icons.Rounded.MoreHoriz, "set_more", false, nav.onMore)
        }
    }

    // New chat: one tap on a person creates (or reuses) the DM on the server and opens it.
    if (newChat.value) {
        // State remembered inside the `if` is dropped when the dialog closes, so each opening
        // starts with an empty query and no error.
        val err = remember { mutableStateOf("") }
        var q by remember { mutableStateOf("") }
        val people = rememberPeople(q)
        // The dialog flag is cleared before navigating, so the dialog is gone when the chat opens.
        val onOpen: (String) -> Unit = { newChat.value = false; nav.onOpenChat(it) }
        AlertDialog(onDismissRequest = { newChat.value = false }, confirmButton = {},
            dismissButton = { TextButton({ newChat.value = false }) { Text(T("home_cancel")) } },
            title = { Text(T("new_chat")) }, text = {
                Column {
                    OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text(T("home_search")) })
                    if (err.value.isNotEmpty()) Text(err.value, color = Mz.danger, fontSize = 12.sp)
                    LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        // Rows are addressed by index, and each row's builder receives the shared
                        // scope, the open callback and the error state.
                        items(people.size) { index -> NewChatItem(people, scope, onOpen, app, err)(this, index) }
                    }
                }
            })
    }

    // New group: a name and the chosen members; the server refuses a group without members.
    if (newGroup.value) {
        // As in the new-chat dialog, the name, selection, busy flag and query are reset each time
        // this dialog opens.
        val name = remember { mutableStateOf("") }
        val chosen = remember { mutableStateOf(setOf<String>()) }
        val busy = remember { mutableStateOf(false) }
        var q by remember { mutableStateOf("") }
        val people = rememberPeople(q)
        val onOpen: (String) -> Unit = { newGroup.value = false; nav.onOpenChat(it) }
        AlertDialog(onDismissRequest = { newGroup.value = false },
            confirmButton = { TextButton(enabled = !busy.value, onClick = { busy.value = true; scope.launch {
                createGroup(app, ctx, name, chosen, onOpen, busy)
            } }) { Text(T("create")) } },
            dismissButton = { TextButton({ newGroup.value = false }) { Text(T("home_cancel")) } },
            title = { Text(T("new_group")) }, text = {
                Column {
                    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(T("name")) })
                    OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text(T("home_search")) })
                    LazyColumn(Modifier.heightIn(max = 280.dp)) {
                        // Rows are keyed by uid. The blank-query list is deduplicated by id; the
                        // search results are used as returned.
                        items(people, key = { it.first }) { (uid, nm, pic) ->
                            val on = uid in chosen.value
                            // Tapping a row toggles the uid in or out of the chosen set, using the
                            // `on` value read in this composition.
                            Row(Modifier.fillMaxWidth().clickable { chosen.value = if (on) chosen.value - uid else chosen.value + uid },
                                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(on, null)
                                Avatar(nm, pic, 34.dp)
                                Text(nm, color = Mz.text)
                            }
                        }
                    }
                }
            })
    }
}

/** People to start a chat with as (uid, name, pic): those in my chats, or the search hits for [q]. */
@Composable
private fun rememberPeople(q: String): List<Triple<String, String, String>> {
    val app = MzApp.app
    val chats by app.hub.chats.collectAsState()
    // `found` is not cleared when the query becomes blank; it is just not returned then, and is
    // replaced by the next search.
    var found by remember { mutableStateOf<List<Triple<String, String, String>>>(emptyList()) }
    LaunchedEffect(q) {
        // Each change of `q` restarts this effect and cancels the pending delay, so a request goes
        // out only after 300 ms without typing.
        if (q.isBlank()) return@LaunchedEffect
        delay(300) // typing pause
        // `runCatching` turns any failure, not only `ApiError`, into an empty hit list.
        found = runCatching {
            app.api.get("/api/users?q=" + Uri.encode(q.trim())).optJSONArray("users")
                .objects { Triple(it.str("id"), it.str("name"), abs(it.str("avatar"))) }
        }.getOrDefault(emptyList())
    }
    if (q.isNotBlank()) return found
    val me = app.session.user?.id
    // Members of all chats except the signed-in user, with the first occurrence of each id kept
    // and mapped to (id, name, avatar).
    return chats.flatMap { it.members }.filter { it.id != me }.distinctBy { it.id }.map { Triple(it.id, it.name, it.avatar) }
}

/** One chat: avatar with online dot, name, last message, time, mention and unread badges. */
@Composable
private fun ChatRow(c: Chat, online: Boolean, onOpen: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Avatar(c.name, c.avatar, 48.dp, online = online, rounded = c.isGroup)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.name, Modifier.weight(1f), color = Mz.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The time comes from the last message, or from the chat's own time when there is
                // no last message.
                Text(timeLabel(c.last?.at ?: c.at), color = if (c.unread > 0) Mz.gold else Mz.muted, fontSize = 11.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                val l = c.last
                // A message without text shows its kind; in a group the sender's first name leads.
                val body = l?.text?.ifEmpty { KIND_ICON[l.kind] ?: "" } ?: ""
                // Only the part before the first space is used, for example "Sam Lee" becomes
                // "Sam: ".
                val who = if (l != null && c.isGroup && l.fromName.isNotEmpty()) l.fromName.substringBefore(' ') + ": " else ""
                Text(who + body, Modifier.weight(1f), color = Mz.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (c.mentions > 0) Badge("@")
                // Counts above 99 are capped, so 150 shows as "99+".
                if (c.unread > 0) Badge(if (c.unread > 99) "99+" else c.unread.toString())
            }
        }
    }
}

/**
 * Keys are message kinds; a kind not listed here shows no icon in a chat row.
 */
private val KIND_ICON = mapOf("call" to "📞", "image" to "📷", "video" to "🎬", "voice" to "🎤", "file" to "📎",
    "sticker" to "🙂", "loc" to "📍", "contact" to "👤")

@Composable
private fun Badge(text: String) = Box(Modifier.heightIn(min = 20.dp).clip(CircleShape).background(Mz.gold)
    .padding(horizontal = 6.dp, vertical = 1.dp), contentAlignment = Alignment.Center) {
    Text(text, color = Mz.onGold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

/** The call log from `/api/me/calls` (cached, so it shows at once), newest first. */
@Composable
private fun CallsList(onCall: (String, Boolean) -> Unit, onOpen: (String) -> Unit, onPerson: (String) -> Unit) {
    // The rows start from whatever `JCache` already holds for this path, so the log can show
    // before any network reply.
    var rows by remember { mutableStateOf(callRows(JCache.get("/api/me/calls"))) }
    // Runs once each time the call log is composed. A failed fetch is ignored and the cached rows
    // stay.
    LaunchedEffect(Unit) { runCatching { JCache.fetch("/api/me/calls") }.getOrNull()?.let { rows = callRows(it) } }
    if (rows.isEmpty()) Box(Modifier.padding(horizontal = 16.dp)) { Empty(T("home_calls_none")) }
    LazyColumn(Modifier.fillMaxSize()) {
        items(rows) { c ->
            Row(Modifier.fillMaxWidth().clickable {
                onOpen(c.chatId)
            }.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A direct call's avatar and profile link use the first listed person.
                val p = c.people.firstOrNull()
                // A direct call's avatar opens that person's profile.
                Box(if (!c.group && p != null) Modifier.clickable {
                    onPerson(p.id)
                } else Modifier) { Avatar(c.name, if (c.group) "" else p?.avatar ?: "", 46.dp, rounded = c.group) }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(c.name, color = if (c.missed) Mz.danger else Mz.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Direction, kind, missed and when; a group also lists who was in it.
                    Text((if (c.fromMe) "↗ " else "↙ ") + T(if (c.video) "call_video" else "call_voice") +
                        (if (c.missed) " · " + T("call_missed") else "") + " · " + fmtWhen(c.at),
                        color = Mz.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (c.group) Text(c.people.joinToString { it.name }, color = Mz.muted, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Calls back into the same chat, with the same voice or video kind as the logged
                // call.
                IconButton(onClick = {
                    onCall(c.chatId, c.video)
                }) { Icon(if (c.video) Icons.Outlined.Videocam else Icons.Outlined.Call, T(if (c.video) "call_video" else "call_voice"), tint = Mz.green) }
            }
        }
    }
}

/**
 * Arguments are passed by position, so their order must match the `CallRow` and `CallPerson`
 * constructors.
 */
private fun callRows(o: JSONObject?): List<CallRow> = o?.optJSONArray("calls").objects { c ->
    CallRow(c.str("chatId"), c.str("name"), c.long("at"), c.bool("video"), c.bool("missed"), c.bool("fromMe"),
        c.str("from"), c.bool("group"),
        c.optJSONArray("people").objects { CallPerson(it.str("id"), it.str("name"), abs(it.str("avatar")), it.bool("saved")) })
}
