package com.mireto.app.ui

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.mireto.app.MzApp
import com.mireto.app.data.User
import com.mireto.app.data.json
import com.mireto.app.data.str
import com.mireto.stub.Running
import com.mireto.stub.StubServer
import kotlinx.coroutines.runBlocking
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

/** The Meet 360 board against the stand-in, the device placed in Berlin. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class Meet360ScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var srv: Running
    private val app get() = MzApp.app

    @Before fun up() { srv = StubServer.start(); System.setProperty("mireto.server", srv.base); I18n.init(app) }
    @After fun down() { System.clearProperty("mireto.server"); srv.stop() }

    /** A fresh verified account, signed in: its user id. */
    private fun account(name: String): String = runBlocking {
        val email = "$name@x.org"
        app.api.post("/api/register", json("email" to email, "password" to "secret123", "name" to name, "consent" to true, "age16" to true))
        val r = app.api.post("/api/verify", json("email" to email, "code" to srv.code(email), "device" to name))
        app.session.set(r.str("token"), User.from(r.getJSONObject("user"))); r.getJSONObject("user").str("id")
    }
    /**
     * The default coordinates equal the simulated position, so these meetups count as near. The
     * München one, at 48.14, 11.58, is the far case.
     */
    private fun meetup(title: String, cat: String, lat: Double = 52.52, lng: Double = 13.40) =
        runBlocking { app.api.post("/api/meetups", json("title" to title, "cat" to cat, "lat" to lat, "lng" to lng)) }
    private fun inBerlin() {
        // Without the permission and the simulated fix there is no position, which is the
        // noLocationShowsThePrompt case.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.40; time = System.currentTimeMillis() })
    }
    /** Waits, running the main looper (the screen's actions resume there). */
    private fun wait(ok: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); ok() }
    /**
     * Substring matching: a count for "Kaffee" would take in both coffee titles, and
     * emoji-prefixed labels still match their text.
     */
    private fun count(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().size
    private fun shows(t: String) = wait { count(t) > 0 }
    private fun gone(t: String) = wait { count(t) == 0 }
    private fun tap(t: String) = rule.onAllNodesWithText(t).onFirst().performClick()
    private fun until(ok: () -> Boolean) = wait { synchronized(srv.st) { ok() } }
    /**
     * Null once the meetup is gone, which the delete step waits for.
     */
    private fun stored(title: String) = synchronized(srv.st) { srv.st.meetups.firstOrNull { it.str("title") == title } }

    /**
     * Three meetups by Bea and one by me: the two Berlin ones are near, mine sits under its own
     * heading, and München is far. The coffee chip hides the ride, and searching "München" then
     * hides the Berlin coffee.
     */
    @Test fun nearMineFarThenCategoryAndSearchNarrow() {
        account("bea"); meetup("Kaffee am See", "coffee"); meetup("Mitfahrt Hamburg", "ride"); meetup("Kaffee in München", "coffee", 48.14, 11.58)
        account("me"); meetup("Mein Treffen", "walk")
        inBerlin()
        rule.setContent { Meet360Screen({}, {}) }
        shows("Kaffee am See"); shows("Mitfahrt Hamburg"); shows(T("meet_mine")); shows("Mein Treffen")
        shows(T("meet_far")); shows("Kaffee in München")
        tap("☕ " + T("mc_coffee")); gone("Mitfahrt Hamburg"); shows("Kaffee am See")
        // The first text field takes the search term; doc_search applies it.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("München")
        tap(T("doc_search")); gone("Kaffee am See"); shows("Kaffee in München")
    }

    @Test fun noLocationShowsThePrompt() {
        account("me")
        rule.setContent { Meet360Screen({}, {}) }
        shows(T("meet_need_loc"))
    }

    @Test fun cardActionsChangeTheMeetupOnTheStandIn() {
        val bea = account("bea"); meetup("Kaffee am See", "coffee")
        val me = account("me"); meetup("Alt", "market"); meetup("Neu", "market")
        inBerlin()
        var chat = ""
        rule.setContent { Meet360Screen({ chat = it }, {}) }
        shows("Kaffee am See")
        tap(T("join")); until { stored("Kaffee am See")!!.optJSONArray("joinedBy")!!.toString().contains(me) }
        // The star on Bea's card puts Bea's id into my favs.
        tap("☆"); until { bea in srv.st.users[me]!!.favs }
        // Writing hands a chat id to the screen's first callback, and that chat must include Bea.
        tap("💬 " + T("meet_write")); until { chat.isNotEmpty() }
        assertTrue(bea in srv.st.chats[chat]!!.members)
        // Mine lists newest first: "Neu" is sold, then "Alt" (the only open one left) closed, then "Neu" deleted.
        shows("Neu"); tap(T("meet_sold")); until { stored("Neu")!!.str("status") == "sold" }
        // Waits until exactly one close button is left, so tapping the first one hits "Alt".
        wait { count(T("meet_close")) == 1 }; tap(T("meet_close")); until { stored("Alt")!!.str("status") == "closed" }
        tap(T("delete")); until { stored("Neu") == null }
        // Reporting Bea's meetup stores a report of kind meetup with its title, and the card
        // leaves the board.
        tap("⚑ " + T("meet_report")); tap(T("send"))
        until { srv.st.reports.any { it.str("kind") == "meetup" && it.str("text") == "Kaffee am See" } }
        gone("Kaffee am See")
    }

    @Test fun createdMeetupShowsInMine() {
        account("me"); inBerlin()
        rule.setContent { Meet360Screen({}, {}) }
        // The coffee chip is picked before create, so the new meetup's category is coffee.
        shows(T("meet_list")); tap("☕ " + T("mc_coffee")); tap("＋ " + T("create"))
        // The title goes into the third text field from the end of the form.
        rule.onAllNodes(hasSetTextAction())[rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size - 3].performTextInput("Kaffee zu zweit")
        tap(T("meet_post")); shows(T("meet_mine")); shows("Kaffee zu zweit")
        val m = stored("Kaffee zu zweit")!!
        // The stored position matches the simulated fix to within 0.001 degrees.
        assertEquals("coffee", m.str("cat")); assertEquals(52.52, m.optDouble("lat"), 0.001)
    }
}
