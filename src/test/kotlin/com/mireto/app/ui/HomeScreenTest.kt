package com.mireto.app.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.mireto.app.MzApp
import com.mireto.app.data.json
import com.mireto.stub.Running
import com.mireto.stub.StubServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** HomeScreen through MzApp's own Api and hub, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProfileScreensTest.AnyThreadToast::class])
class HomeScreenTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var srv: Running
    private val app get() = MzApp.app
    private val opened = mutableListOf<String>()
    private val acct = mutableMapOf<String, JSONObject>()
    private fun uid(n: String) = Acct.id(acct.getValue(n))

    @Before fun up() {
        srv = StubServer.start(); System.setProperty("mireto.server", srv.base)
        I18n.init(app); I18n.set("en")
        for (n in listOf("Ada", "Bea", "Cy")) acct[n] = Acct.make(srv, "${n.lowercase()}@mireto.test", n)
        Acct.use(acct.getValue("Ada"))
    }
    @After fun down() { app.hub.stop(); srv.stop(); System.clearProperty("mireto.server") }

    /** A request as [who] (their own token), while the app is signed in as Ada. */
    private fun by(who: String, path: String, body: JSONObject): JSONObject {
        val req = Request.Builder().url(srv.base + path).header("Authorization", "Bearer " + acct.getValue(who).getString("token"))
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        return app.api.http.newCall(req).execute().use { JSONObject(it.body!!.string()) }
    }
    private fun dm(from: String, to: String) = by(from, "/api/chats", json("members" to JSONArray().put(uid(to)))).getJSONObject("chat").getString("id")
    private fun say(who: String, chat: String, text: String) = by(who, "/api/chats/$chat/messages", json("cid" to "c${System.nanoTime()}", "text" to text))

    private fun show() {
        app.hub.start()
        rule.setContent {
            MzTheme { HomeScreen(HomeNav(onOpenChat = { opened += it }, onCallRow = { _, _ -> }, onProfile = {},
                onOpenRoute = { _, _ -> }, onSettings = {}, onMore = {}, onSignOut = {})) }
        }
    }
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun row(name: String): SemanticsNodeInteraction = rule.onNode(hasClickAction() and hasText(name) and !hasAnyAncestor(isDialog()))
    private fun pick(name: String) = rule.onNode(hasClickAction() and hasText(name) and hasAnyAncestor(isDialog()) and !hasSetTextAction()).performClick()
    private fun top(name: String) = row(name).fetchSemanticsNode().boundsInRoot.top

    /** The chats come from the stand-in with their last messages; a new one over the socket moves its chat up, unread. */
    @Test fun listsChatsAndMovesTheNewestUp() {
        val withBea = dm("Ada", "Bea"); val withCy = dm("Ada", "Cy")
        // The stand-in stamps in milliseconds; the pause keeps Cy's message strictly newer.
        say("Bea", withBea, "Hallo Ada"); Thread.sleep(5)
        say("Cy", withCy, "Hi from Cy")
        show()
        // Stories, greeting card and tabs above: the tabs go to the top so both rows fit.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        waitFor("Hallo Ada"); waitFor("Hi from Cy")
        assertTrue(top("Cy") < top("Bea"))
        say("Bea", withBea, "Noch da?")
        waitFor("Noch da?")
        assertTrue(top("Bea") < top("Cy"))
        row("Bea").assert(hasText("2"))
        row("Bea").performClick()
        assertEquals(listOf(withBea), opened)
    }

    /** A DM someone else started is a request: only the requests tab lists it. */
    @Test fun requestsTabShowsOnlyRequests() {
        say("Bea", dm("Ada", "Bea"), "Mine")
        say("Cy", dm("Cy", "Ada"), "Let's talk")
        show()
        waitFor("Mine")
        assertTrue(rule.onAllNodes(hasText("Let's talk")).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText(T("tab_requests") + " (1)").performClick()
        waitFor("Let's talk")
        assertTrue(rule.onAllNodes(hasText("Mine")).fetchSemanticsNodes().isEmpty())
    }

    /** New chat: the person found by name gets a DM on the stand-in, and it opens. */
    @Test fun newChatOpensTheDm() {
        show()
        rule.onNodeWithContentDescription(T("new_chat")).performClick()
        rule.onNodeWithText(T("new_chat")).performClick()
        rule.onNodeWithText(T("home_search")).performTextInput("Bea")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Bea") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        pick("Bea")
        rule.waitUntil(10_000) { opened.isNotEmpty() }
        val c = synchronized(srv.st) { srv.st.chats.getValue(opened.single()) }
        assertEquals(setOf(uid("Ada"), uid("Bea")), c.members.toSet())
    }

    /** New group: a name and two picked members make the group on the stand-in. */
    @Test fun newGroupWithTwoMembers() {
        // Cy's message strictly newer (millisecond stamps), so Cy's row is on top and in view.
        say("Bea", dm("Ada", "Bea"), "1"); Thread.sleep(5); say("Cy", dm("Ada", "Cy"), "2")
        show()
        waitFor("Cy")
        rule.onNodeWithContentDescription(T("new_chat")).performClick()
        rule.onNodeWithText(T("new_group")).performClick()
        rule.onNodeWithText(T("name")).performTextInput("Team")
        pick("Bea"); pick("Cy")
        rule.onNodeWithText(T("create")).performClick()
        rule.waitUntil(10_000) { opened.isNotEmpty() }
        val c = synchronized(srv.st) { srv.st.chats.getValue(opened.single()) }
        assertTrue(c.group && c.name == "Team" && c.members.size == 3)
    }

    /** A group without members is refused by the stand-in; its error shows and nothing opens. */
    @Test fun refusedGroupShowsTheError() {
        show()
        rule.onNodeWithContentDescription(T("new_chat")).performClick()
        rule.onNodeWithText(T("new_group")).performClick()
        rule.onNodeWithText(T("name")).performTextInput("Solo")
        rule.onNodeWithText(T("create")).performClick()
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(I18n.err("members_required"), ShadowToast.getTextOfLatestToast())
        assertTrue(opened.isEmpty())
    }
}
