/*
 * Hosts the app's only activity and its Compose root. The activity turns notification intents into
 * call rings or chat requests, tracks whether the keyguard is locked and asks for call
 * permissions, then hands a pending chat flow, the lock flag and callbacks to Root. Root keeps a
 * back stack of Screen values and renders only the last entry, pushing on forward navigation and
 * popping on back. The collected Call.status decides whether the full call screen replaces the
 * stack or a draggable MiniCall floats over it. The local sign-out lambda clears session data and
 * resets the stack to a single Home.
 */
package com.mireto.app.ui

import android.Manifest
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebStorage
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import com.mireto.app.MzApp
import com.mireto.app.call.Call
import com.mireto.app.call.CallScreen
import com.mireto.app.call.VideoView
import com.mireto.app.data.E2E
import com.mireto.app.push.Notify
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/** The launcher: language, skin, the app's root screen and the forced-update gate. */
class MainActivity : ComponentActivity() {
    /** Chat id from a notification tap; Root opens it and clears it. */
    private val wantChat = MutableStateFlow<String?>(null)
    /**
     * Recomputed from KeyguardManager on resume and on each window focus change; Root receives it
     * so a call stays full screen while the device is locked.
     */
    private var locked by mutableStateOf(false)
    /**
     * Registered as a field because the launcher must exist before the activity starts; the result
     * callback is empty, and Root calls Call.accept right after requesting, without waiting for
     * this result.
     */
    private val perms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Texts before anything shows (LangRow's I18n.set needs it), then the saved skin.
        I18n.init(this)
        Skin.apply(Skin.get(this))
        // A recreated activity (e.g. rotation) does not handle its intent again.
        if (savedInstanceState == null) handle(intent)
        setContent {
            MzTheme {
                Box(Modifier.fillMaxSize()) {
                    // Root gets the flow itself rather than its value, so it can clear the request
                    // once handled; onHome moves the task to the back instead of finishing when
                    // back is pressed on the last screen.
                    Root(wantChat, locked, onHome = { moveTaskToBack(true) }, onNeedCallPerms = ::askCallPerms)
                    // Composed after Root in the same Box, so it is drawn above the whole UI, the
                    // call screen included.
                    AppUpdateGate()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onNewIntent runs when the existing instance receives a new intent; setIntent makes later
        // getIntent calls return this intent instead of the launching one.
        setIntent(intent); handle(intent)
    }

    /**
     * Both hooks refresh locked, so a keyguard change that comes with a focus change rather than a
     * resume still reaches Root.
     */
    override fun onResume() { super.onResume(); checkLock() }
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); checkLock() }

    /**
     * A missing KeyguardManager gives null, which the == true comparison turns into unlocked.
     */
    private fun checkLock() { locked = getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true }

    /**
     * Notification taps: an incoming-call one ("mzRing", from a push while away) rings here, a message
     * one opens its chat ("chatId"), the ongoing-call one ("mzCall") shows the call over the lock screen.
     */
    private fun handle(i: Intent?) {
        // A null intent does nothing.
        i ?: return
        if (i.getBooleanExtra("mzRing", false)) {
            // Each absent extra becomes an empty string, so Call.incoming always receives non-null
            // strings; video is true only for the exact string "true".
            fun s(k: String) = i.getStringExtra(k).orEmpty()
            // The ringing notification for this debate is cancelled before the in-app ring starts,
            // so the two do not ring together.
            Notify.cancelCall(this, s("debateId"))
            Call.incoming(this, s("debateId"), s("code"), s("chatId"), s("caller"), s("avatar"), s("video") == "true")
        } else i.getStringExtra("chatId")?.takeIf { it.isNotEmpty() }?.let { wantChat.value = it }
        // Checked apart from the branches above, so one intent can both ring or open a chat and
        // change the lock-screen flags; passing Call.active means a tap after the call has ended
        // clears the flags instead.
        if (i.getBooleanExtra("mzCall", false)) overLock(Call.active)
    }

    private fun askCallPerms(video: Boolean) {
        // RECORD_AUDIO is always included and CAMERA only for video; listOfNotNull drops the null
        // placeholder. Example: video true with audio already granted leaves need = [CAMERA].
        val need = listOfNotNull(Manifest.permission.RECORD_AUDIO, if (video) Manifest.permission.CAMERA else null)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // When everything is already granted nothing is launched, so no dialog appears.
        if (need.isNotEmpty()) perms.launch(need.toTypedArray())
    }

    /** Show over the lock screen and turn the screen on (while a call is active). */
    fun overLock(on: Boolean) {
        // From API 27 the activity setters are used; older releases add or clear the window flags,
        // so passing false removes them again once the call is over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(on); setTurnScreenOn(on) }
        else {
            @Suppress("DEPRECATION") val f = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            if (on) window.addFlags(f) else window.clearFlags(f)
        }
    }
}

/**
 * Shows either the call screen or the signed-in screen stack, chosen from Call.status, the lock
 * flag and the local callSmall flag. The early return after CallScreen keeps the stack out of
 * composition, so screen composables leave it while a full-screen call runs and their remembered
 * state starts over afterwards.
 */
@Composable
fun Root(
    wantChat: MutableStateFlow<String?>,
    locked: Boolean,
    onHome: () -> Unit,
    onNeedCallPerms: (video: Boolean) -> Unit,
) {
    val app = MzApp.app
    // Kept as a State object, not only a delegate, so SignOutCollector can reset it from the
    // coroutine below; the initial value is read once from the session.
    val signedInState = remember { mutableStateOf(app.session.signedIn) }
    var signedIn by signedInState
    // Starts as a single Home; back() only pops while more than one entry remains, so stack.last()
    // below always has an entry.
    val stack = remember { mutableStateListOf<Screen>(Screen.Home) }
    val status by Call.status.collectAsState()
    var callSmall by remember { mutableStateOf(false) }
    val want by wantChat.collectAsState()
    // Null when the context is not a MainActivity, in which case the overLock call below does
    // nothing.
    val activity = LocalContext.current as? MainActivity
    // The steps run in order; the WebStorage call sits in runCatching, so an exception there is
    // swallowed and the flag and stack are still reset.
    val signOut: () -> Unit = {
        E2E.signOut(app.api)
        app.hub.stop(); app.session.clear(); app.store.clear()
        runCatching { WebStorage.getInstance().deleteAllData() }
        signedIn = false; stack.clear(); stack.add(Screen.Home)
    }

    // Signed out by the server: back to sign-in with a fresh stack.
    LaunchedEffect(Unit) {
        // The stack is reset to a single Home, never left empty, because the content below reads
        // stack.last().
        // The session is already cleared and its token revoked, so the device's E2E key stays.
        app.api.signedOut.collect(SignOutCollector(app, this, stack, signedInState))
    }
    // Open the requested chat (if signed in), then clear the request.
    LaunchedEffect(want) {
        // A null value is a cleared request, so clearing it below re-runs this effect, which then
        // exits here.
        val id = want ?: return@LaunchedEffect
        // While signed out the request is dropped, not kept for after sign-in.
        if (signedIn) {
            val top = stack.lastOrNull()
            // Skips the push when that chat is already on top, so repeated taps add no duplicates.
            // Example: with [Home, Chat(a)], want a leaves the stack unchanged, while want b gives
            // [Home, Chat(a), Chat(b)].
            if (top !is Screen.Chat || top.id != id) stack.add(Screen.Chat(id))
        }
        wantChat.value = null
    }

    // A call started/ended: reset the minimised state and let the activity show
    // over the lock screen while a call is active. A ringing call is always full.
    LaunchedEffect(status) {
        // ENDED counts as inactive here, even though the call screen below shows for every status
        // except IDLE.
        val active = status != Call.Status.IDLE && status != Call.Status.ENDED
        if (!active) callSmall = false
        activity?.overLock(active)
        // Runs after the reset above, so an incoming ring always overrides an earlier minimise and
        // takes the full screen.
        if (status == Call.Status.RINGING_IN) callSmall = false
    }

    // The call takes over whenever it exists and isn't minimised, and always when locked.
    if (status != Call.Status.IDLE && (locked || !callSmall)) {
        // Back during an incoming ring declines it; in any other call state it minimises instead
        // of leaving the activity.
        BackHandler {
            if (status == Call.Status.RINGING_IN) Call.decline() else callSmall = true
        }
        // onAccept requests permissions and accepts at once, so the call may start before the user
        // has answered the permission dialog.
        CallScreen(
            locked = locked,
            onAccept = {
                onNeedCallPerms(Call.video)
                Call.accept()
            },
            onMinimise = { callSmall = true },
        )
        // Returning here means neither the sign-in screen nor the stack is composed while the call
        // fills the screen.
        return
    }

    Box(Modifier.fillMaxSize().mzBackground(), contentAlignment = Alignment.TopStart) {
        if (!signedIn) {
            // Setting signedIn recomposes into the stack, which after a sign-out holds a single
            // Home.
            AuthScreen { signedIn = true }
            return@Box
        }

        val top = stack.last()
        // Pops only while more than one entry remains, so the root entry is never removed here.
        fun back() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
        // Only the part before "?" is matched, while Web receives the full route. Example:
        // "meet?x=1" opens Meet, but "room/7?x=1" becomes Web("room/7?x=1", title).
        val openRoute: (String, String) -> Unit = { route, title ->
            stack.add(
                when (route.substringBefore("?")) {
                    "discover", "home" -> Screen.Discover
                    "meet"             -> Screen.Meet
                    "meetings", "mine" -> Screen.Meetings
                    "new/meeting"      -> Screen.NewMeeting(false)
                    "new/meeting/now"  -> Screen.NewMeeting(true)
                    "support"          -> Screen.Support
                    "careers"          -> Screen.Careers
                    "calendar"         -> Screen.Calendar
                    "admin"            -> Screen.Admin
                    else               -> Screen.Web(route, title)
                }
            )
        }
        // Rooms open as a web route under the fixed app title.
        val onRoom: (String) -> Unit = { roomId -> stack.add(Screen.Web("room/$roomId", "Mireto")) }

        // On the last entry this sends the task to the back instead of popping.
        BackHandler { if (stack.size > 1) stack.removeAt(stack.lastIndex) else onHome() }

        // Content
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the current screen all the height left in the column.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                when (val s = top) {
                    // Every branch navigates by pushing onto the stack; for calls the second Chat
                    // argument is 2 for video and 1 for audio, and ChatScreen places that call
                    // automatically.
                    Screen.Home -> HomeScreen(
                        HomeNav(
                            onOpenChat     = { stack.add(Screen.Chat(it)) },
                            onCallRow      = { peer, video ->
                                stack.add(Screen.Chat(peer, if (video) 2 else 1))
                            },
                            onProfile      = { stack.add(Screen.Profile(it)) },
                            onOpenRoute    = openRoute,
                            onSettings     = { stack.add(Screen.Settings) },
                            onMore         = { stack.add(Screen.More) },
                            onSignOut      = signOut,
                            onChatLook     = { stack.add(Screen.ChatLook) },
                            onRing         = { stack.add(Screen.Ring) },
                            onNotif        = { stack.add(Screen.Notif) },
                            onProfileEdit  = { stack.add(Screen.ProfileEdit) },
                            onAddContact   = { stack.add(Screen.Contacts) },
                        )
                    )
                    is Screen.Chat -> ChatScreen(
                        chatId = s.id,
                        autoCall = s.call,
                        // Once the automatic call was placed, replace the entry with a plain chat.
                        onAutoCallDone = {
                            val i = stack.lastIndexOf(s)
                            if (i >= 0) stack[i] = Screen.Chat(s.id)
                        },
                        onBack = { back() },
                        onProfile = { stack.add(Screen.Profile(it)) },
                        onNeedCallPerms = onNeedCallPerms,
                        onChatLook = { stack.add(Screen.ChatLook) },
                    )
                    is Screen.Profile -> ProfilePage(
                        uid = s.uid,
                        onBack = { back() },
                        onOpenChat = { stack.add(Screen.Chat(it)) },
                        onCall = { peer, video ->
                            stack.add(Screen.Chat(peer, if (video) 2 else 1))
                        },
                    )
                    // Single-purpose screens only get back(), which pops them.
                    Screen.ChatLook -> ChatLookScreen(onBack = { back() })
                    Screen.Ring -> RingScreen(onBack = { back() })
                    Screen.Settings -> SettingsScreen(onBack = { back() }, onBlocked = { stack.add(Screen.Blocked) }, onSignOut = signOut)
                    Screen.More -> MoreScreen(onBack = { back() }, onOpen = openRoute)
                    // Rooms and joins open as Web routes with the fixed app title; plans take a
                    // translated title from the key plan_ followed by the kind.
                    Screen.Meetings -> MeetingsScreen(
                        onBack = { back() },
                        onOpenRoom = { id -> stack.add(Screen.Web("room/$id", "Mireto")) },
                        onJoin = { code -> stack.add(Screen.Web("join/$code", "Mireto")) },
                        onSchedule = { now -> stack.add(Screen.NewMeeting(now)) },
                        onPlan    = { kind -> stack.add(Screen.Web("new/$kind", T("plan_$kind"))) },
                        onCalendar = { stack.add(Screen.Calendar) },
                    )
                    Screen.Discover -> DiscoverScreen(onBack = { back() }, onOpen = { id -> stack.add(Screen.Web("room/$id", "Mireto")) })
                    // In the NewMeeting branch below, onCreated pops the form before pushing the
                    // room, so back from the room skips the finished form.
                    Screen.Calendar -> CalendarScreen(
                        onBack = { back() },
                        onOpen = { id -> stack.add(Screen.Web("room/$id", "Mireto")) },
                        onSchedule = { at -> stack.add(Screen.NewMeeting(false, at)) },
                        onPlan = { kind -> stack.add(Screen.Web("new/$kind", T("plan_$kind"))) },
                    )
                    is Screen.NewMeeting -> NewMeetingScreen(
                        instant = s.instant,
                        prefillAt = s.at,
                        onBack = { back() },
                        onCreated = { id -> stack.removeAt(stack.lastIndex); onRoom(id) },
                    )
                    // Both onBack and onOpen pop the notification screen.
                    Screen.Notif -> NotifScreen(
                        onBack = { back() },
                        onDm = { uid, video -> stack.add(Screen.Chat(uid, if (video) 2 else 1)) },
                        onRoom = onRoom,
                        onCalendar = { stack.add(Screen.Calendar) },
                        onOpen    = { back() },
                    )
                    Screen.Support -> SupportScreen(onBack = { back() })
                    Screen.ProfileEdit -> ProfileEditScreen(onBack = { back() }, onSignOut = signOut)
                    Screen.Careers -> CareersScreen(onBack = { back() })
                    Screen.Admin -> AdminScreen(onBack = { back() })
                    // Contacts leads to profiles, which can then push chats or calls.
                    Screen.Contacts -> ContactsScreen(
                        onBack = { back() }, onOpenProfile = { stack.add(Screen.Profile(it)) },
                    )
                    // Messaging from Meet pushes a plain chat without a call.
                    Screen.Meet -> Meet360Screen(
                        onMsg   = { id -> stack.add(Screen.Chat(id)) },
                        onBack  = { back() },
                    )
                    Screen.Blocked -> BlockedScreen(onBack = { back() })
                    is Screen.Web -> WebScreen(route = s.route, title = s.title, onBack = { back() })
                }
            }
        }

        // Minimised call floats over everything.
        if (status != Call.Status.IDLE) MiniCall { callSmall = false }
    }
}

/**
 * Minimised call overlay. Stays on screen and stays tappable (to restore) while
 * you use the rest of the app. With live video it's a small video pane with
 * hang-up and expand buttons, otherwise a green pill. Dragging it well past a
 * side edge tucks it away as a tab at that edge.
 */
@Composable
private fun BoxScope.MiniCall(onExpand: () -> Unit) {
    // Offsets in pixels from the resting spot at the bottom right; undocking resets x but keeps y,
    // so the pane returns at the height it was dragged to.
    var x by remember { mutableStateOf(0f) }      // drag offset from the resting spot
    var y by remember { mutableStateOf(0f) }
    // 1 means tucked at the right edge and -1 at the left.
    var docked by remember { mutableStateOf(0) }  // 0 = on screen, ±1 = off an edge
    val since by Call.since.collectAsState()
    val peers by Call.peers.collectAsState()
    // Only a peer with a video source and the camera on counts; otherwise the pill below is drawn.
    val videoPeer = peers.values.firstOrNull { it.video != null && it.cam }
    // Tick once a second so the duration stays live.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // The loop ends when MiniCall leaves composition, which cancels the effect's coroutine.
    LaunchedEffect(Unit) { while (true) { now = System.currentTimeMillis(); delay(1000) } }
    // Until `since` is set, show no duration.
    val dur = if (since > 0) ((now - since) / 1000).coerceAtLeast(0) else -1L
    // Example: since set 65 s before now gives dur 65 and the timer 1:05; a since slightly after
    // now is clamped to 0:00, and -1 shows the running label instead.
    val timer = if (dur >= 0) "%d:%02d".format(dur / 60, dur % 60) else T("call_running")

    val density = LocalDensity.current
    // Screen width in pixels, compared in onDragEnd with the pane's window coordinates.
    val screenW = with(density) { LocalConfiguration.current.screenWidthDp.dp.toPx() }
    // This holds the pane's window bounds, not clipped to the window, so a pane dragged past an
    // edge reaches beyond it. It stays Rect.Zero until first layout, and the zero width then
    // blocks docking.
    val bounds = remember { mutableStateOf(Rect.Zero) }

    // While docked only the edge tab is drawn, with the same vertical offset y.
    if (docked != 0) {
        // Off-screen handle: a tab you tap to bring the call back.
        val right = docked > 0
        // The tab uses absolute alignment, so right and left mean the screen's physical sides
        // whatever the layout direction.
        Box(
            Modifier.align(if (right) AbsoluteAlignment.BottomRight else AbsoluteAlignment.BottomLeft)
                .navigationBarsPadding().padding(bottom = 120.dp)
                .absoluteOffset { IntOffset(0, y.toInt()) }
                .size(width = 34.dp, height = 84.dp)
                .shadow(8.dp, if (right) RoundedCornerShape(topStart = 18.dp, bottomStart = 18.dp)
                              else  RoundedCornerShape(topEnd = 18.dp, bottomEnd = 18.dp))
                .clip(if (right) RoundedCornerShape(topStart = 18.dp, bottomStart = 18.dp)
                      else  RoundedCornerShape(topEnd = 18.dp, bottomEnd = 18.dp))
                .background(Mz.green)
                .clickable { docked = 0; x = 0f },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (videoPeer != null) Icons.Filled.Videocam else Icons.Filled.Phone,
                contentDescription = T("call_running"), tint = Color(0xFF06261A), modifier = Modifier.size(20.dp),
            )
        }
        // Returning here skips the pane and its drag handler while docked.
        return
    }

    // The Unit key keeps one gesture detector for the pane's life. It reads bounds through State, so
    // onDragEnd sees the latest bounds.
    val drag = Modifier.pointerInput(Unit) {
        // Each move consumes the event and adds its delta, so the pane follows the finger; docking
        // is decided only when the drag ends.
        detectDragGestures(
            onDragEnd = {
                // Tuck it away when dragged well past a side edge.
                val w = bounds.value.width
                when {
                    // Example: a 300 px wide pane docks right once its right edge passes screenW +
                    // 90, and docks left once its left edge goes below -90.
                    w > 0 && bounds.value.right > screenW + w * 0.3f -> docked = 1
                    w > 0 && bounds.value.left < -w * 0.3f           -> docked = -1
                }
            },
        ) { change, delta ->
            change.consume(); x += delta.x; y += delta.y
        }
    }
    // The offset comes after the padding and onGloballyPositioned after the offset, so bounds
    // record the dragged position.
    val pane = Modifier.align(AbsoluteAlignment.BottomRight).navigationBarsPadding()
        .padding(end = 12.dp, bottom = 84.dp)
        .absoluteOffset { IntOffset(x.toInt(), y.toInt()) }
        .onGloballyPositioned { bounds.value = Rect(it.positionInWindow(), it.size.toSize()) }
        .then(drag)

    // Checks the video again through the nullable peer so videoPeer.video below is smart-cast to
    // non-null.
    if (videoPeer?.video != null) {
        // Video pane with the call timer, a hang-up button and an expand button.
        Column(
            pane
                .width(112.dp)
                .shadow(10.dp, RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xE60B111E)),
        ) {
            // At 112 dp wide, the 9:16 ratio makes the video about 199 dp tall; tapping it expands
            // the call.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(9f / 16f)
                    .clickable { onExpand() },
            ) {
                // The timer text is composed after the video, so it draws on top of it.
                VideoView(videoPeer.video, videoPeer.front, Modifier.fillMaxSize(), overlay = true)
                Text(
                    timer,
                    color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.TopStart).padding(5.dp)
                        .clip(RoundedCornerShape(8.dp)).background(Color(0x99000000))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Hang up straight from the minimised pane.
                Box(
                    Modifier.size(34.dp).clip(CircleShape)
                        .background(Color(0xFFE5484D))
                        .clickable { Call.hangUp() },
                    contentAlignment = Alignment.Center,
                ) {
                    // Hanging up changes Call.status, which Root follows from the collected state.
                    Icon(Icons.Filled.CallEnd, contentDescription = T("cu_end"), tint = Color.White, modifier = Modifier.size(18.dp))
                }
                Box(
                    Modifier.size(34.dp).clip(CircleShape)
                        .background(Color(0x33FFFFFF))
                        .clickable { onExpand() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.OpenInFull, contentDescription = T("back"), tint = Color.White, modifier = Modifier.size(17.dp))
                }
            }
        }
    } else {
        // The whole pill is one tap target that expands the call.
        Row(
            pane
                .shadow(8.dp, RoundedCornerShape(24.dp))
                .clip(RoundedCornerShape(24.dp))
                .background(Mz.green)
                .clickable { onExpand() }
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("📞", fontSize = 15.sp)
            Spacer(Modifier.width(6.dp))
            // The title is cut to 18 characters and kept to one line so the pill stays small.
            Text(Call.title.take(18), color = Color(0xFF06261A), fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text("  $timer", color = Color(0xFF06261A), fontSize = 12.sp, maxLines = 1)
        }
    }
}
