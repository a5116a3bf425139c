package com.mireto.app.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.mireto.app.MzApp
import com.mireto.app.call.Call
import com.mireto.app.data.json
import com.mireto.app.data.str
import com.mireto.app.data.User
import com.mireto.stub.Running
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

/** The start (MzApp, MainActivity, Root), signing in and out, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var srv: Running
    private val app get() = MzApp.app

    @Before fun up() { srv = standIn() }
    // A hung-up call turns IDLE 1.5 s later on this test's looper; Call outlives the test, so that runs here.
    @After fun down() { Call.hangUp(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); app.hub.stop(); srv.stop(); System.clearProperty("mireto.server") }

    private fun launch() = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun signInForm(email: String, pw: String) {
        rule.onNodeWithText(T("email")).performTextInput(email)
        rule.onNodeWithText(T("password")).performTextInput(pw)
    }

    /** Fresh start: sign-in; sign up, enter the e-mail code, land on home; sign out from the menu. */
    @Test fun signUpThenSignOut() {
        launch()
        waitFor(T("forgot"))
        rule.onNodeWithText(T("register")).performClick()
        rule.onNodeWithText(T("name")).performTextInput("Ada")
        signInForm("ada@mireto.test", "geheim123")
        rule.onAllNodes(isToggleable()).apply { get(0).performScrollTo().performClick(); get(1).performScrollTo().performClick() }
        rule.onAllNodesWithText(T("register"))[1].performScrollTo().performClick()
        waitFor(T("mc_code"))
        rule.onNodeWithText(T("mc_code")).performTextInput(srv.code("ada@mireto.test")!!)
        waitFor(T("nav_chats"))
        assertEquals("Ada", app.session.user?.name)
        rule.onNodeWithContentDescription(T("set_more")).performClick()
        rule.onNodeWithText(T("home_sign_out")).performClick()
        waitFor(T("forgot"))
        assertFalse(app.session.signedIn)
    }

    /** A wrong password shows the stand-in's error. */
    @Test fun wrongPassword() {
        signUp(srv, "Ada", "ada@mireto.test")
        launch()
        signInForm("ada@mireto.test", "falsch123")
        rule.onAllNodesWithText(T("login"))[1].performScrollTo().performClick()
        waitFor(I18n.err("bad_login"))
        assertFalse(app.session.signedIn)
    }

    /** A 401 (session revoked on the server) returns to sign-in with session and store cleared; the E2E key stays. */
    @Test fun serverSignOut() {
        val r = signUp(srv, "Ada", "ada@mireto.test")
        app.session.set(r.getString("token"), User.from(r.getJSONObject("user")))
        app.hub.start()
        launch()
        waitFor(T("nav_chats"))
        rule.waitUntil(10_000) { app.store.read("chats") != null }
        synchronized(srv.st) { srv.st.sessions.remove(r.getString("token")) }
        app.hub.refresh()
        waitFor(T("forgot"))
        assertFalse(app.session.signedIn)
        assertNull(app.store.read("chats"))
        assertNotNull(app.getSharedPreferences("mz_e2e", 0).getString("pub", null))
    }

    /** The language row on the sign-in screen switches its texts. */
    @Test fun language() {
        launch()
        rule.onNodeWithText("العربية").performScrollTo().performClick()
        waitFor("تسجيل الدخول")
        rule.onNodeWithText("English").performScrollTo().performClick()
        waitFor("Sign in")
    }

    /** A minimised call dragged well past the right edge docks there as a tab. */
    @Test fun minimisedCallDocksPastTheEdge() {
        val r = signUp(srv, "Ada", "ada@mireto.test"); val bea = signUp(srv, "Bea", "bea@mireto.test")
        app.session.set(r.getString("token"), User.from(r.getJSONObject("user")))
        val chat = runBlocking { app.api.post("/api/chats", json("members" to JSONArray().put(bea.getJSONObject("user").str("id")))) }
            .getJSONObject("chat").str("id")
        val call = runBlocking { app.api.post("/api/chats/$chat/call", json("video" to false)) }
        Call.outgoing(app, call.str("debateId"), call.str("code"), chat, "Bea", "", false)
        launch().onActivity { it.onBackPressedDispatcher.onBackPressed() }
        val pill = hasText(T("call_running"), substring = true)
        rule.waitUntil(10_000) { rule.onAllNodes(pill).fetchSemanticsNodes().isNotEmpty() }
        // The pane is laid out at the dragged spot before the finger lifts, as between frames on a device.
        rule.onNode(pill).performTouchInput { down(center); moveBy(Offset(1000f, 0f)) }
        rule.waitForIdle()
        rule.onRoot().performTouchInput { up() }
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(T("call_running")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, rule.onAllNodes(pill).fetchSemanticsNodes().size)
    }

    /** The stand-in's minimum versionCode above the app's blocks the app with the update dialog. */
    @Test fun updateGate() {
        srv.minVersion = 99
        launch()
        waitFor(T("upd_btn"))
    }
}
