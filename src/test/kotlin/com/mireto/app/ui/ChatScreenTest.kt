/*
 * Defines Other, a user driven through the stub's REST API with OkHttp, and ChatScreenTest for the
 * chat screen. Before each test, Mia is registered as an Other, her token and user are put into
 * the app's session, the hub is started, and a direct chat with Bob is opened. Each test composes
 * ChatScreen with a custom activity-result registry that answers pickers and permission prompts
 * from the picked map. Tests act in the UI and check both the app's hub state and what Bob or Carl
 * read back over the API.
 */
package com.mireto.app.ui

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.mireto.app.MzApp
import com.mireto.app.data.Chat
import com.mireto.app.data.Media
import com.mireto.app.data.User
import com.mireto.stub.MicStandIn
import com.mireto.stub.Running
import com.mireto.stub.StubServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Another user, played by a plain OkHttp client on the stand-in's REST API. */
class Other(srv: Running, email: String, name: String) {
    private val base = srv.base
    private val http = OkHttpClient()
    /**
     * The token stays empty until verification succeeds, so the register and verify calls go out
     * with a bare "Bearer " header.
     */
    private var token = ""
    val user: JSONObject
    init {
        call("POST", "/api/register", JSONObject().put("email", email).put("password", "secret123").put("name", name).put("consent", true).put("age16", true))
        // also stores the token before the user object is taken out, so the same response fills
        // both fields.
        user = call("POST", "/api/verify", JSONObject().put("email", email).put("code", srv.code(email)).put("device", "t"))
            .also { token = it.getString("token") }.getJSONObject("user")
    }
    val id: String get() = user.getString("id")
    /**
     * This token and User pair is what app.session.set takes in setUp.
     */
    val session get() = token to User.from(user)

    fun call(m: String, path: String, body: JSONObject? = null, raw: RequestBody? = null): JSONObject {
        // A raw body wins, then a JSON body. With neither, GET sends no body, and other methods
        // send "{}" because OkHttp rejects POST without a body.
        val rb = raw ?: body?.toString()?.toRequestBody("application/json".toMediaType()) ?: if (m == "GET") null else "{}".toRequestBody()
        val req = Request.Builder().url(base + path).method(m, rb).header("Authorization", "Bearer $token").build()
        // Any non-2xx response throws IllegalStateException with the response text; otherwise the
        // body is parsed as a JSON object.
        http.newCall(req).execute().use { r -> val t = r.body!!.string(); check(r.isSuccessful) { t }; return JSONObject(t) }
    }
    fun dm(with: String): String = call("POST", "/api/chats", JSONObject().put("members", JSONArray().put(with))).getJSONObject("chat").getString("id")
    fun say(chatId: String, o: JSONObject): JSONObject = call("POST", "/api/chats/$chatId/messages", o).getJSONObject("message")
    fun messages(chatId: String): List<JSONObject> = call("GET", "/api/chats/$chatId").getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicStandIn::class], qualifiers = "w400dp-h800dp")
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
class ChatScreenTest {
    // effects run on the test clock (as on the main thread), not where a suspension resumed
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())
    private lateinit var srv: Running
    private lateinit var app: MzApp
    private lateinit var me: Other
    private lateinit var bob: Other
    private lateinit var chatId: String
    /** What the gallery / document picker / permission prompt hand back, by contract. */
    private val picked = HashMap<Class<*>, Any?>()
    private val devices = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // Each launch is answered at once with the stored result, so no picker or permission
            // activity ever starts.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, picked[contract.javaClass])
            }
        }
    }

    @Before fun setUp() {
        // The server property is set before any request, then Mia signs in, the hub starts, and
        // the chat with Bob is created.
        srv = StubServer.start()
        System.setProperty("mireto.server", srv.base)
        app = ApplicationProvider.getApplicationContext()
        I18n.init(app); I18n.set("en")
        me = Other(srv, "mia@test.de", "Mia"); bob = Other(srv, "bob@test.de", "Bob")
        me.session.let { (t, u) -> app.session.set(t, u) }
        app.hub.start()
        chatId = me.dm(bob.id)
    }

    @After fun tearDown() { app.hub.stop(); srv.stop(); System.clearProperty("mireto.server") }

    private fun show() = rule.setContent {
        // The registry owner is provided so that launchers created inside ChatScreen register with
        // this registry. The five empty lambdas are the screen's callbacks.
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides devices) { MzTheme { ChatScreen(chatId, 0, {}, {}, {}, {}, {}) } }
    }
    /**
     * Advancing the main clock one frame lets effects and recomposition run on the test
     * dispatcher.
     */
    private fun tick() = rule.mainClock.advanceTimeByFrame()
    /**
     * This waits up to 15 s, ticking a frame on each poll. On failure it prints the whole
     * semantics tree before rethrowing.
     */
    private fun until(f: () -> Boolean) = try { rule.waitUntil(15_000) { tick(); f() } } catch (e: Throwable) {
        println(rule.onAllNodes(isRoot()).printToString(99)); throw e
    }
    /**
     * The text field is excluded, so a typed draft is not counted as a shown message.
     */
    private fun shown(t: String) = rule.onAllNodes(hasText(t) and !hasSetTextAction()).fetchSemanticsNodes().size
    private fun seen(t: String, n: Int = 1) = until { shown(t) >= n }
    private fun gone(t: String) = until { shown(t) == 0 }
    /**
     * Frames are ticked between clearing and typing so the field's state settles before new input.
     */
    private fun type(t: String) = rule.onNode(hasSetTextAction()).run { performTextClearance(); tick(); performTextInput(t); tick() }
    private fun send(t: String) { type(t); rule.onNodeWithContentDescription(T("send")).performClick(); seen(t) }
    /** Opens a message's menu (a tap low on the bubble, off any quote) and picks [item]. */
    private fun act(msg: String, item: String) {
        // The tap lands 3 px above the bubble's bottom edge, at its horizontal centre.
        rule.onNode(hasText(msg) and !hasSetTextAction()).performTouchInput { click(Offset(centerX, bottom - 3f)) }
        tick(); rule.onNodeWithText(item).performClick(); tick()
    }
    private fun attach(item: String) { rule.onNodeWithContentDescription(T("attach")).performClick(); rule.onNodeWithText(item).performClick() }
    private fun chat(): Chat = app.hub.chats.value.first { it.id == chatId }
    private fun thread() = app.hub.thread(chatId).value
    /**
     * This is an 8 by 8 black RGB PNG, encoded with ImageIO, used as image upload data.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** A text goes out, turns delivered then seen as the other side gets and reads it; replies both ways show their quote. */
    @Test fun textTicksAndReplies() {
        show()
        send("Hi Bob")
        val sent = thread().last()
        // Bob reports delivery of the chat's messages, which should raise the chat's dlvAt to at
        // least the sent message's time.
        bob.call("POST", "/api/push-dlv", JSONObject().put("chatId", chatId))
        until { chat().dlvAt >= sent.at }
        assertTrue(chat().seenAt < sent.at)
        bob.call("POST", "/api/chats/$chatId/read")
        until { chat().seenAt >= sent.at }
        bob.say(chatId, JSONObject().put("text", "Hi Mia").put("replyTo", sent.id))
        seen("Hi Bob", 2)                                   // the message and Bob's quote of it
        act("Hi Mia", "↩ " + T("reply"))
        send("Fine")
        // The two copies are Bob's message and Mia's quote of it.
        seen("Hi Mia", 2)
        // Mia's latest message, as Bob reads it, must carry a reply that points to Bob's "Hi Mia".
        assertEquals(bob.messages(chatId).first { it.optString("text") == "Hi Mia" }.getString("id"),
            bob.messages(chatId).last().getJSONObject("reply").getString("id"))
    }

    /** Edit, react, pin and unpin, delete for everyone and for me. */
    @Test fun editReactPinDelete() {
        show()
        send("one")
        act("one", "✎ " + T("edit"))
        send("uno")
        // The edited marker is shown before a " · " separator.
        seen(T("me_edited") + " · ")
        act("uno", "👍")
        // The reaction has to reach the stub, as Bob reads it, before the screen is checked for
        // it.
        until { bob.messages(chatId).last().optJSONObject("reacts")?.has("👍") == true }
        seen("👍")
        act("uno", "📌 " + T("pin"))
        seen("📌 uno")
        act("uno", "📌 " + T("unpin"))
        gone("📌 uno")
        act("uno", "🗑 " + T("delete")); rule.onNodeWithText(T("del_all")).performClick()
        gone("uno")
        // Deleting for everyone removes the message from Bob's view as well.
        until { bob.messages(chatId).isEmpty() }
        bob.say(chatId, JSONObject().put("text", "two"))
        seen("two")
        act("two", "🗑 " + T("delete")); rule.onNodeWithText(T("del_me")).performClick()
        gone("two")
        // Deleting for me hides the message only locally; Bob still has it.
        assertEquals("two", bob.messages(chatId).single().getString("text"))
    }

    /** Selected messages are forwarded to another chat. */
    @Test fun forwardSelected() {
        val carl = Other(srv, "carl@test.de", "Carl")
        val other = me.dm(carl.id)
        // The hub is refreshed so the chat with Carl, made over the API, appears in the forward
        // picker.
        app.hub.refresh()
        bob.say(chatId, JSONObject().put("text", "pass it on"))
        show()
        seen("pass it on")
        act("pass it on", "☑ " + T("select"))
        seen("1 " + T("selected"))
        rule.onNodeWithText("↪ " + T("forward")).performClick()
        rule.onNodeWithText("Carl").performClick()
        rule.onNodeWithText("↪ " + T("send") + " (1)").performClick()
        // The forwarded copy must reach Carl's chat with its fwd flag set.
        until { carl.messages(other).any { it.optString("text") == "pass it on" && it.optBoolean("fwd") } }
        gone("1 " + T("selected"))
    }

    /** An image from the gallery, a document and a voice note each come back as their bubble. */
    @Test fun imageDocumentVoice() {
        val img = File(app.cacheDir, "pic.png").apply { writeBytes(png()) }
        val doc = File(app.cacheDir, "notes.txt").apply { writeText("notes") }
        // The permission is granted up front, so the voice button records without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        show()
        // The result is set before attach launches the picker, because the registry answers at
        // launch time.
        picked[androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia::class.java] = Uri.fromFile(img)
        attach("🖼 " + T("att_photo"))
        // An image bubble is found by its "📷" content description.
        until { rule.onAllNodesWithContentDescription("📷").fetchSemanticsNodes().isNotEmpty() }
        picked[androidx.activity.result.contract.ActivityResultContracts.OpenDocument::class.java] = Uri.fromFile(doc)
        attach("📄 " + T("att_doc"))
        until { thread().any { it.media?.kind == "file" } }
        // The file bubble shows the media name stored in the thread.
        seen(thread().first { it.media?.kind == "file" }.media!!.name)
        rule.onNodeWithContentDescription(T("voice")).performClick()
        // The recording runs just over a second of wall-clock time before it is sent.
        Thread.sleep(1100)
        rule.onNodeWithContentDescription(T("send")).performClick()
        until { thread().any { it.media?.kind == "voice" } }
        seen("▶")
        // Media.sending empties once every upload has finished.
        until { Media.sending.value.isEmpty() }
    }

    /** A location, a contact card and a word sticker each come back as their bubble. */
    @Test fun locationContactSticker() {
        val carl = Other(srv, "carl@test.de", "Carl")
        // Carl's chat gives the contact picker someone to offer.
        me.dm(carl.id)
        app.hub.refresh()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The GPS fix is at 52.52, 13.4, stamped with the current time.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.4; time = System.currentTimeMillis() })
        show()
        attach("📍 " + T("att_loc"))
        seen("📍 " + T("loc_title"))
        // The test waits until both chats are in the hub before opening the contact picker.
        until { app.hub.chats.value.size == 2 }
        attach("👤 " + T("att_contact"))
        rule.onNodeWithText("Carl").performClick()
        seen(T("ct_card"))
        rule.onNodeWithContentDescription(T("emoji")).performClick()
        rule.onNodeWithText("🏷").performClick()
        rule.onNodeWithText("Hello!").performClick()
        // The sticker is stored under the id "w_hello", while the screen shows it as "Hello!".
        until { thread().any { it.sticker == "w_hello" } }
        seen("Hello!", 2)
    }

    /** A received image downloads when opened, and the viewer shows it. */
    @Test fun openReceivedImage() {
        // Bob uploads the PNG as a raw request body and then sends a message that points to the
        // returned media id.
        val up = bob.call("POST", "/api/chats/$chatId/media?kind=image&dur=0", raw = png().toRequestBody("image/png".toMediaType()))
        val id = up.getJSONObject("media").getString("id")
        bob.say(chatId, JSONObject().put("media", JSONObject().put("id", id)))
        show()
        until { shown("📷") > 0 }
        rule.onNode(hasText("📷") and !hasSetTextAction()).performClick()
        // Tapping the received image has to save its file locally before the viewer can show it.
        until { Media.hasLocal(app, id, "image") }
        until { rule.onAllNodesWithContentDescription("📷").fetchSemanticsNodes().isNotEmpty() }   // the full picture
    }

    /** Block and unblock the peer from the chat; the session's list follows the stand-in's, and his messages are hidden. */
    @Test fun blockAndUnblock() {
        repeat(2) { bob.say(chatId, JSONObject().put("media", JSONObject().put("id",
            bob.call("POST", "/api/chats/$chatId/media?kind=image&dur=0", raw = png().toRequestBody("image/png".toMediaType())).getJSONObject("media").getString("id")))) }
        show()
        rule.onNodeWithContentDescription(T("set_more")).performClick()
        rule.onNodeWithText("🚫 " + T("block")).performClick()
        seen("🚫 " + T("blk_bar"))
        // The block must appear both in the app's session user and in the stub's /api/me answer.
        assertEquals(listOf(bob.id), app.session.user!!.blocked)
        assertEquals(listOf(bob.id), me.call("GET", "/api/me").getJSONObject("user").getJSONArray("blocked").let { a -> List(a.length()) { a.getString(it) } })
        // Bob's two photos, which show as an album, are hidden once he is blocked.
        seen("🚫 " + T("blk_hidden"))
        rule.onNodeWithText(T("unblock")).performClick()
        gone("🚫 " + T("blk_bar"))
        assertTrue(app.session.user!!.blocked.isEmpty())
    }

    /** A message is reported with its reason. */
    @Test fun reportMessage() {
        val msg = bob.say(chatId, JSONObject().put("text", "buy now"))
        show()
        seen("buy now")
        act("buy now", "⚠ " + T("report"))
        rule.onNodeWithText(T("rp_r_scam")).performClick()
        // The button is picked by text plus click action, which tells it apart from other nodes
        // that show the word "report".
        rule.onNode(hasText(T("report")) and hasClickAction()).performClick()
        // The report must reach the stub carrying this message's id and the reason "scam".
        until { synchronized(srv.st) { srv.st.reports.any { it.optString("msgId") == msg.getString("id") && it.optString("reason") == "scam" } } }
        until { ShadowToast.getTextOfLatestToast() == T("rp_done") }
    }

    /** A send the stand-in refuses keeps the draft and shows why. */
    @Test fun refusedSendKeepsDraft() {
        // Bob blocks Mia first, so the stub refuses her send with the "blocked" error.
        bob.call("POST", "/api/users/${me.id}/block", JSONObject().put("on", true))
        show()
        type("still there?")
        rule.onNodeWithContentDescription(T("send")).performClick()
        until { ShadowToast.getTextOfLatestToast() == I18n.err("blocked") }
        rule.onNode(hasSetTextAction()).assert(hasText("still there?"))
        // The refused message must not appear in the local thread either.
        assertTrue(thread().isEmpty())
    }
}
