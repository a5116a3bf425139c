/*
 * Compose tests of the admin screen, run against one StubServer shared by the whole class, with
 * one account made admin in advance. Accounts come from Acct, and tests switch between them with
 * Acct.use and Acct.act before acting. Each test either opens the running MainActivity's home menu
 * or composes AdminScreen directly, taps buttons found by their translated labels, and waits for
 * the stub's state to change under its lock. Records created by one test stay in the shared stub
 * for the tests after it.
 */
package com.mireto.app.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json
import com.mireto.app.data.str
import com.mireto.stub.Running
import com.mireto.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The admin screen, signed in as an admin of the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdminScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app get() = MzApp.app
    private lateinit var adm: JSONObject

    // One stand-in for the class: a screen's late requests still reach it after its test.
    companion object {
        lateinit var srv: Running; var admin: JSONObject? = null; var n = 0
        /**
         * The address is marked as admin before its account exists; up() creates the account on
         * the first test.
         */
        @BeforeClass @JvmStatic fun start() { srv = StubServer.start(); System.setProperty("mireto.server", srv.base); srv.makeAdmin("adm@x.org") }
        @AfterClass @JvmStatic fun stop() { System.clearProperty("mireto.server"); srv.stop() }
    }
    @Before fun up() {
        I18n.init(app)
        // The first test creates the admin and stores it; later tests reuse it instead of
        // registering the same email again.
        adm = admin ?: Acct.make(srv, "adm@x.org", "Adm").also { admin = it }
    }
    private fun user(name: String) = Acct.make(srv, "$name${++n}@x.org", name)

    /**
     * This matches by substring and waits up to 10 s, failing the test if the text never appears.
     */
    private fun shows(t: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The first match is scrolled into view before the click, because buttons in a long list may
     * start off screen.
     */
    private fun tap(t: String) = rule.onAllNodesWithText(t).onFirst().performScrollTo().performClick()
    private fun until(ok: () -> Boolean) = rule.waitUntil(10_000) { synchronized(srv.st) { ok() } }
    /**
     * Reports are indexed in the order they were filed.
     */
    private fun report(n: Int) = synchronized(srv.st) { srv.st.reports[n] }

    /** Bea reports three of Cem's messages; returns Cem's chat and user id. */
    private fun reports(): Pair<String, String> {
        val bea = user("Bea"); val cem = user("Cem")
        // Cem creates the chat with Bea and sends three messages; the block's last expression, c,
        // becomes chat.
        val chat = Acct.act(cem) {
            val c = app.api.post("/api/chats", json("members" to JSONArray(listOf(Acct.id(bea))))).getJSONObject("chat").str("id")
            // Each text is also used as its cid, which keeps the three client ids distinct.
            for (t in listOf("eins", "zwei", "drei")) app.api.post("/api/chats/$c/messages", json("text" to t, "cid" to t)); c
        }
        Acct.act(bea) {
            for (m in app.api.get("/api/chats/$chat").getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) } })
                // Each message is reported as spam in listed order, so with messages listed oldest
                // first, report 0 is "eins", report 1 "zwei" and report 2 "drei".
                app.api.post("/api/report", json("kind" to "msg", "chatId" to chat, "msgId" to m.str("id"), "reason" to "spam", "why" to ""))
        }
        return chat to Acct.id(cem)
    }

    /** The running app's home ⋮ menu (MainActivity); it offers the admin area to admins only. */
    private fun homeMenu() {
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        shows(T("nav_chats"))
        // set_more is the content description of the ⋮ button; the sign-out entry seen next
        // confirms that the menu has opened.
        rule.onNodeWithContentDescription(T("set_more")).performClick()
        shows(T("home_sign_out"))
    }

    @Test fun reportActionsChangeItOnTheStandIn() {
        val (chat, cem) = reports()
        Acct.use(adm)
        homeMenu(); tap(T("adm_title"))
        shows("drei")
        // Newest first: dismiss "drei", remove "zwei", suspend Cem over "eins", then unsuspend.
        tap(T("rp_a_dismiss")); until { report(2).str("status") == "dismissed" }
        shows(T("rp_s_dismissed")); tap("🗑 " + T("rp_a_remove")); until { report(1).str("status") == "removed" }
        // After removal, the message text "zwei" must be gone from the stub's copy of the chat,
        // not just hidden on screen.
        assertFalse(synchronized(srv.st) { srv.st.chats[chat]!!.msgs.any { it.str("text") == "zwei" } })
        shows(T("rp_s_removed")); tap("🚫 " + T("rp_a_suspend")); until { srv.st.users[cem]!!.suspended }
        shows(T("rp_a_unsuspend")); tap(T("rp_a_unsuspend")); until { !srv.st.users[cem]!!.suspended }
    }

    @Test fun supportTicketStatusToggles() {
        Acct.act(user("Bea")) { app.api.post("/api/support", json("topic" to "bug", "text" to "Absturz", "page" to "android")) }
        Acct.use(adm)
        // The screen is composed directly with an empty callback, bypassing the home menu.
        rule.setContent { AdminScreen {} }
        shows("Absturz")
        // tickets[0] is Bea's ticket, because no other test in this class files one.
        tap("✓ " + T("sup_done")); until { srv.st.tickets[0].str("status") == "done" }
        shows(T("sup_reopen")); tap(T("sup_reopen")); until { srv.st.tickets[0].str("status") == "open" }
    }

    @Test fun jobIsCreatedListedOnCareersAndDeleted() {
        Acct.use(adm)
        // Flipping this state recomposes the single setContent between the admin and careers
        // screens, so the job can be checked on both without setting content again.
        var careers by mutableStateOf(false)
        rule.setContent { if (careers) CareersScreen {} else AdminScreen {} }
        for ((k, v) in listOf("job_title" to "Android-Entwickler", "job_kind" to "Vollzeit", "job_place" to "Berlin", "job_text" to "Kotlin und Compose"))
            // Each field is found by its translated label text and scrolled into view before the
            // text is typed.
            rule.onNodeWithText(T(k)).performScrollTo().performTextInput(v)
        tap(T("create")); until { srv.st.jobs.size == 1 }
        careers = true
        shows("Android-Entwickler"); shows("Vollzeit · Berlin")
        careers = false
        shows("Android-Entwickler · Berlin"); tap("🗑 " + T("delete")); until { srv.st.jobs.isEmpty() }
    }

    @Test fun mailAndPushTestsShowTheStandInsAnswers() {
        // A push token for device "dev1" is registered for the admin first, so the push test has a
        // device to report and a token to send to.
        Acct.act(adm) { app.api.post("/api/me/push", json("token" to "fcm1", "platform" to "android", "device" to "dev1", "fs" to 2)) }
        rule.setContent { AdminScreen {} }
        tap("✉ " + T("adm_mail")); shows("✓ adm@x.org")
        tap("🔔 " + T("adm_push")); shows("✓ android dev1")
        // Exactly one push must have been recorded, addressed to the token registered above.
        assertEquals("fcm1", srv.pushes().single().str("token"))
    }

    @Test fun aCrashLeftByTheCrashHandlerShowsAndDeletes() {
        Acct.use(adm)
        // The process's default uncaught-exception handler is called directly with a made-up
        // exception. The test expects it to leave crash.txt under filesDir for the screen to list.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("kaputt"))
        val f = File(app.filesDir, "crash.txt")
        rule.setContent { AdminScreen {} }
        shows("kaputt")
        // Deleting from the screen must remove the file itself.
        tap(T("delete")); assertFalse(f.exists())
    }

    @Test fun aNonAdminIsRefused() {
        Acct.use(user("Bea"))
        homeMenu()
        assertTrue(rule.onAllNodesWithText(T("adm_title")).fetchSemanticsNodes().isEmpty())
        val e = runCatching { runBlocking { app.api.get("/api/admin/reports") } }.exceptionOrNull()
        assertTrue(e is ApiError && e.code == "forbidden")
        // A refused action shows its error and reloads nothing.
        val ver = mutableIntStateOf(0)
        // act runs the admin call with a version counter. On a refused call it is expected to show
        // the error as a toast and leave the counter at 0, so nothing reloads.
        runBlocking { act(app, ver) { app.suspendReport("r1") } }
        assertEquals(I18n.err("forbidden"), ShadowToast.getTextOfLatestToast()); assertEquals(0, ver.intValue)
    }
}
