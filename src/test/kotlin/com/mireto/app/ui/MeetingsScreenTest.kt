package com.mireto.app.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.mireto.app.MzApp
import com.mireto.stub.Running
import com.mireto.stub.StubServer
import java.util.Calendar
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Meetings, new meeting, discover and calendar against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
class MeetingsScreenTest {
    /**
     * With a StandardTestDispatcher, coroutines started from composition stay queued until the
     * test clock advances, which is why clicks are followed by advanceTimeByFrame.
     */
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())
    private lateinit var srv: Running
    private lateinit var me: Other

    @Before fun setUp() {
        srv = StubServer.start()
        System.setProperty("mireto.server", srv.base)
        val app = ApplicationProvider.getApplicationContext<MzApp>()
        I18n.init(app); I18n.set("en")
        me = Other(srv, "mia@test.de", "Mia")
        me.session.let { (t, u) -> app.session.set(t, u) }
    }
    @After fun tearDown() { srv.stop(); System.clearProperty("mireto.server") }

    /**
     * Each poll advances the clock by one frame before checking, for up to 15 s. On a timeout or
     * any other throw, it prints every root's semantics tree, 99 levels deep, and rethrows.
     */
    private fun until(f: () -> Boolean) = try { rule.waitUntil(15_000) { rule.mainClock.advanceTimeByFrame(); f() } } catch (e: Throwable) {
        println(rule.onAllNodes(isRoot()).printToString(99)); throw e
    }
    /**
     * Editable nodes are left out, so text just typed into a field is never counted as shown.
     */
    private fun shown(t: String) = rule.onAllNodes(hasText(t) and !hasSetTextAction()).fetchSemanticsNodes().size
    private fun seen(t: String) = until { shown(t) > 0 }
    /**
     * Needs exactly one clickable node with this text, otherwise performClick fails.
     */
    private fun click(t: String) = rule.onNode(hasText(t) and hasClickAction()).performClick()
    private fun mine() = me.call("GET", "/api/meetings").getJSONArray("meetings")

    /** A meeting made in NewMeetingScreen shows under upcoming in Meetings; the host deletes it. */
    @Test fun createSeeDelete() {
        // The page switches from the form to the list once NewMeetingScreen reports the new
        // meeting's id through its last callback.
        val page = mutableStateOf("new")
        rule.setContent {
            // The start is now plus 86,400,000 ms, one day ahead, so the meeting lands under
            // upcoming.
            if (page.value == "new") NewMeetingScreen(false, System.currentTimeMillis() + 86_400_000L, {}, { page.value = it })
            else MeetingsScreen({}, {}, {}, {}, {}, {})
        }
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Team sync")
        click(T("create"))
        until { page.value != "new" }
        // The id handed back must be the one the server lists first for Mia.
        assertEquals(mine().getJSONObject(0).getString("id"), page.value)
        seen("📅 " + T("mt_next") + " (1)"); seen("Team sync")
        rule.onNodeWithContentDescription(T("delete")).performClick()
        until { shown("Team sync") == 0 }
        assertEquals(0, mine().length())
    }

    /** A pasted link joins by the code cut from it; a link ending in "/" joins nothing. */
    @Test fun joinByLink() {
        val joined = mutableListOf<String>()
        rule.setContent { MeetingsScreen({}, {}, { joined += it }, {}, {}, {}) }
        val field = rule.onNode(hasSetTextAction())
        // The code is taken from after the last slash: this link yields "123456789". The second
        // link ends in "/" and yields nothing, so the list stays at one entry.
        field.performTextInput("https://mireto.test/join/123456789")
        click(T("join")); rule.mainClock.advanceTimeByFrame()
        assertEquals(listOf("123456789"), joined)
        rule.onNode(hasSetTextAction()).apply { performTextClearance(); performTextInput("https://mireto.test/join/") }
        click(T("join")); rule.mainClock.advanceTimeByFrame()
        assertEquals(listOf("123456789"), joined)
    }

    /** Discover lists another user's public meeting and opens it. */
    @Test fun discoverOpens() {
        val bob = Other(srv, "bob@test.de", "Bob")
        // A public meeting started now by Bob, so Mia's discover list can show it.
        val id = bob.call("POST", "/api/meetings", JSONObject().put("title", "Open talk").put("kind", "meeting").put("now", true).put("public", true))
            .getJSONObject("meeting").getString("id")
        var opened = ""
        // DiscoverScreen's trailing lambda receives the id of the tapped meeting.
        rule.setContent { DiscoverScreen({}) { opened = it } }
        seen("Open talk")
        rule.onNodeWithText("Open talk").performClick()
        assertEquals(id, opened)
    }

    /** An own event added on a day is listed there and in upcoming, then deleted. */
    @Test fun calendarOwnEvent() {
        rule.setContent { CalendarScreen({}, {}, {}, {}) }
        seen(T("cal_none"))
        click("＋ " + T("create"))                           // picks today
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Dentist")
        // The second field holds the time. 23:58 keeps the event later than nearly any run time,
        // so it still counts as upcoming.
        rule.onAllNodes(hasSetTextAction())[1].apply { performTextClearance(); performTextInput("23:58") }
        click(T("cal_own_add"))
        until { shown(T("cal_day_none")) == 0 && shown("Dentist") == 1 }   // day card closed, listed in upcoming
        val d = Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString()
        // Matching is on exact text. Days 22 and up take the last match and smaller days the
        // first, so a number that also appears among another month's days in the grid still hits
        // this month's cell.
        val cells = rule.onAllNodes(hasText(d, substring = false) and hasClickAction())
        (if (d.toInt() >= 22) cells[cells.fetchSemanticsNodes().size - 1] else cells[0]).performClick()
        // Two matches: one in upcoming and one in the opened day card.
        until { shown("Dentist") == 2 }                      // and on its day
        rule.onNodeWithContentDescription(T("delete")).performClick()
        until { shown("Dentist") == 0 }
        assertEquals(0, me.call("GET", "/api/me/calendar").getJSONArray("events").length())
    }

    /** The feed link is made, renewed to a new one and turned off. */
    @Test fun feedLink() {
        rule.setContent { CalendarScreen({}, {}, {}, {}) }
        click("📅 " + T("cal_subscribe"))
        click(T("cal_make_link"))
        // Waits for the feed link, whose path holds /api/calendar/. The server's feed is then read
        // and must be the text shown.
        until { rule.onAllNodesWithText("/api/calendar/", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val first = me.call("GET", "/api/me/calendar-token").getString("feed")
        seen(first)
        click(T("cal_renew"))
        // Renewing replaces the link, so the old text leaves the screen and the server returns a
        // different feed.
        until { shown(first) == 0 }
        val second = me.call("GET", "/api/me/calendar-token").getString("feed")
        assertNotEquals(first, second); seen(second)
        click(T("cal_off"))
        seen(T("cal_make_link"))
        // Turning the link off leaves an empty feed on the server, and the make-link button
        // returns.
        assertTrue(me.call("GET", "/api/me/calendar-token").getString("feed").isEmpty())
    }
}
