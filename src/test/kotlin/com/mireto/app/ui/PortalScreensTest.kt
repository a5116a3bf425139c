package com.mireto.app.ui

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.mireto.app.MzApp
import com.mireto.app.call.CallService
import com.mireto.app.data.User
import com.mireto.app.data.json
import com.mireto.app.data.str
import com.mireto.stub.Running
import com.mireto.stub.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script a WebView is handed (the stock shadow keeps only the last). */
@Implements(WebView::class)
class JsLog : ShadowWebView() {
    /**
     * Records the script, then defers to the stock shadow, so lastLoadedUrl and its other
     * bookkeeping still work.
     */
    @Implementation override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) { all += script; super.evaluateJavascript(script, callback) }
    /**
     * A companion list is shared by every WebView and every test, so a reader clears it before the
     * step it checks.
     */
    companion object { val all = mutableListOf<String>() }
}

/** Accounts on the stand-in, made and used through the app's own Api. */
internal object Acct {
    /** A fresh verified account on [srv]: {token, user}. */
    fun make(srv: Running, email: String, name: String): JSONObject = runBlocking {
        val api = MzApp.app.api
        api.post("/api/register", json("email" to email, "password" to "secret123", "name" to name, "consent" to true, "age16" to true))
        // The verify answer, holding token and user, is the account object the rest of the file
        // passes around.
        api.post("/api/verify", json("email" to email, "code" to srv.code(email), "device" to "t"))
    }
    /** Signs the app in as [a]; later calls run as that user. */
    fun use(a: JSONObject) = MzApp.app.session.set(a.str("token"), User.from(a.getJSONObject("user")))
    fun id(a: JSONObject) = a.getJSONObject("user").str("id")
    /** Runs [f] as [a]. */
    fun <T> act(a: JSONObject, f: suspend () -> T): T { use(a); return runBlocking { f() } }
}

/** Notifications, support, More and the web portal, signed in against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PortalScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var srv: Running
    private lateinit var me: JSONObject
    private val api get() = MzApp.app.api

    @Before fun up() {
        srv = StubServer.start(); System.setProperty("mireto.server", srv.base)
        I18n.init(MzApp.app)
        me = Acct.make(srv, "me@x.org", "Me"); Acct.use(me)
    }
    @After fun down() { System.clearProperty("mireto.server"); srv.stop() }

    private fun shows(t: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun missedCallShowsClearsTheBadgeAndCallsBackThroughOnDm() {
        // Bea opens a DM with Me, starts a voice call in it and hangs up at once, which leaves Me
        // a missed call. The block returns the chat id.
        val chat = Acct.act(Acct.make(srv, "bea@x.org", "Bea")) {
            val c = api.post("/api/chats", json("members" to JSONArray(listOf(Acct.id(me))))).getJSONObject("chat").str("id")
            api.post("/api/calls/hangup", json("debateId" to api.post("/api/chats/$c/call", json("video" to false)).str("debateId"))); c
        }
        Acct.use(me)
        var dm: Pair<String, Boolean>? = null; var opened = false
        // The second callback records the chat and video flag to call back on. The last one is
        // called when the missed call is opened.
        rule.setContent { NotifScreen({}, { id, v -> dm = id to v }, {}, {}, { opened = true }) }
        shows("📞 Bea")
        // The home card counts missed calls newer than NotifSeen.at: none are left.
        val at = JCache.get("/api/me/calls")!!.getJSONArray("calls").getJSONObject(0).getLong("at")
        assertTrue(NotifSeen.at.value >= at)
        rule.onNodeWithText("📞 Bea").performClick()
        // The callback gets the DM's chat with video false, matching the voice call Bea made.
        assertTrue(opened); assertEquals(chat to false, dm)
    }

    @Test fun supportTicketIsStoredAndARefusalShowsItsError() {
        rule.setContent { SupportScreen {} }
        rule.onNodeWithText(T("send")).performClick()
        shows(T("e_empty"))
        rule.onNodeWithText(T("sup_bug")).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("App stürzt ab")
        rule.onNodeWithText(T("send")).performClick()
        shows(T("sup_sent"))
        val t = synchronized(srv.st) { srv.st.tickets.single() }
        assertEquals("bug" to "App stürzt ab", t.str("topic") to t.str("text"))
    }

    @Test @Config(shadows = [JsLog::class])
    fun webScreenLoadsThePortalRouteInjectsTheTokenAndRunsTheMeeting() {
        var backs = 0
        rule.setContent { WebScreen("room/abc", "Mireto", { backs++ }) }
        rule.waitForIdle()
        // Searches the activity's view tree depth-first for the first WebView the screen added.
        val wv = find(rule.activity.window.decorView)!!
        val url = shadowOf(wv).lastLoadedUrl
        assertEquals(srv.base + "/#/room/abc", url)
        // The list is cleared first, so the first entry is the script the page-finished handler
        // runs: it carries the quoted token and the raw user JSON.
        JsLog.all.clear(); shadowOf(wv).webViewClient.onPageFinished(wv, url)
        assertTrue(JsLog.all.first().contains(JSONObject.quote(me.str("token"))))
        assertTrue(JsLog.all.first().contains("user:" + MzApp.app.session.user!!.raw))
        // The meeting page's camera and microphone request is granted.
        val asked = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        var granted: List<String>? = null
        // A minimal request that records what the chrome client grants. It must grant camera and
        // microphone together.
        shadowOf(wv).webChromeClient!!.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(srv.base)
            override fun getResources() = asked
            override fun grant(r: Array<out String>) { granted = r.toList() }
            override fun deny() {}
        })
        assertEquals(asked.toList(), granted)
        // Portal pages stay inside, others go out.
        assertFalse(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, req("${srv.base}/#/x")))
        assertTrue(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, req("https://elsewhere.example/")))
        // The page reports live media: the call service runs; a native route leaves only when no meeting is live.
        val bridge = shadowOf(wv).getJavascriptInterface("MzNative")
        fun js(m: String, vararg a: Any) = bridge.javaClass.methods.first { it.name == m }.invoke(bridge, *a)
        // Live media on the page starts CallService.
        js("media", 1, true); rule.waitForIdle()
        assertEquals(CallService::class.java.name, shadowOf(MzApp.app).nextStartedService.component!!.className)
        // While media is live a native route is ignored. Once media reports 0 and false, the same
        // route calls back exactly once.
        js("route", "#/home"); rule.waitForIdle(); assertEquals(0, backs)
        js("media", 0, false); js("route", "#/home"); rule.waitForIdle(); assertEquals(1, backs)
    }

    @Test fun moreOpensItsRoutes() {
        val opened = mutableListOf<String>()
        rule.setContent { MoreScreen({}) { r, _ -> opened += r } }
        // Each entry is scrolled into view before the click, and the callback must get the routes
        // in the same order.
        for (t in listOf("🗓 " + T("nav_meetings"), "📅 " + T("nav_calendar"), "💬 Support")) rule.onNodeWithText(t).performScrollTo().performClick()
        assertEquals(listOf("meetings", "calendar", "support"), opened)
    }

    private fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    /**
     * A main-frame GET with a user gesture and no headers, enough for shouldOverrideUrlLoading to
     * decide by URL.
     */
    private fun req(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
