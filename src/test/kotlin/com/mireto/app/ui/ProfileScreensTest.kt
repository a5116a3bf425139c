package com.mireto.app.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.Context
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.mireto.app.MzApp
import com.mireto.app.data.User
import com.mireto.app.data.json
import com.mireto.app.data.objects
import com.mireto.app.data.str
import com.mireto.app.push.Tones
import com.mireto.stub.Running
import com.mireto.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** Profile, contacts, blocked, settings, profile edit and ring screens against the server stand-in, as Ada. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProfileScreensTest.AnyThreadToast::class])
class ProfileScreensTest {
    /** Under the Compose test dispatcher a screen's coroutine resumes on the thread that finished its
     *  network call (on a device: the main thread); its Toast is recorded as if built there. */
    @Implements(Toast::class)
    class AnyThreadToast : ShadowToast() {
        @Suppress("unused") @Implementation protected fun __constructor__(context: Context, looper: Looper?) {}
    }

    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var srv: Running
    private val app get() = MzApp.app
    private val me = mutableMapOf<String, JSONObject>()
    private fun id(n: String) = me[n]!!.getJSONObject("user").getString("id")
    private fun pid(n: String) = me[n]!!.getJSONObject("user").getString("pid")

    @Before fun up() {
        srv = StubServer.start(); System.setProperty("mireto.server", srv.base)
        I18n.init(app); I18n.set("en")
        for (n in listOf("Ada", "Bea")) runBlocking {
            val e = "${n.lowercase()}@mireto.test"
            app.api.post("/api/register", json("name" to n, "email" to e, "password" to "geheim123", "consent" to true, "age16" to true))
            me[n] = app.api.post("/api/verify", json("email" to e, "code" to srv.code(e), "device" to "d$n"))
        }
        app.session.set(me["Ada"]!!.getString("token"), User.from(me["Ada"]!!.getJSONObject("user")))
    }
    @After fun down() { Skin.apply("night"); srv.stop(); System.clearProperty("mireto.server") }

    private fun show(content: @Composable () -> Unit) = rule.setContent { MzTheme(content) }
    private fun waitFor(t: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty() }
    private fun click(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()
    private fun get(path: String, key: String) = runBlocking { app.api.get(path).optJSONArray(key).objects { it } }
    private fun profile(onChat: (String) -> Unit = {}) = show { ProfilePage(id("Bea"), {}, onChat, { _, _ -> }) }

    @Test fun profileShowsNameAndMessageOpensTheDm() {
        var opened: String? = null
        profile { opened = it }
        waitFor("Bea")
        rule.onNodeWithContentDescription("Message").performClick()
        rule.waitUntil(10_000) { opened != null }
        val dm = get("/api/chats", "chats").single()
        assertEquals(dm.str("id"), opened)
    }

    @Test fun contactAddedByPidAndRemovedOnItsProfile() {
        var picked by mutableStateOf<String?>(null)
        show { picked?.let { ProfilePage(it, {}, {}, { _, _ -> }) } ?: ContactsScreen({}, { picked = it }) }
        rule.onNode(hasSetTextAction()).performTextInput(pid("Bea"))
        click("Add")
        waitFor("Bea")
        assertEquals(listOf(id("Bea")), get("/api/me/contacts", "contacts").map { it.str("id") })
        click("Bea")
        assertEquals(id("Bea"), picked)
        click("Remove from contacts")
        waitFor("Save as contact")
        assertTrue(get("/api/me/contacts", "contacts").isEmpty())
    }

    @Test fun scannedQrAddsTheContact() {
        show { ContactsScreen({}, {}) }
        rule.onNodeWithContentDescription("Scan QR code").performClick()
        val scan = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(QrCapture::class.java.name, scan.intent.component?.className)
        shadowOf(rule.activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", pid("Bea")))
        waitFor("Bea")
        assertEquals(listOf(id("Bea")), get("/api/me/contacts", "contacts").map { it.str("id") })
    }

    @Test fun blockOnTheProfileUnblockInTheList() {
        var list by mutableStateOf(false)
        show { if (list) BlockedScreen {} else ProfilePage(id("Bea"), {}, {}, { _, _ -> }) }
        waitFor("Block"); click("Block")
        waitFor("Unblock")
        assertEquals(listOf(id("Bea")), app.session.user!!.blocked)
        list = true
        waitFor("Bea"); rule.onNodeWithText("Unblock").performClick()
        waitFor("You have not blocked anyone.")
        assertTrue(app.session.user!!.blocked.isEmpty())
        assertTrue(get("/api/me/blocked", "users").isEmpty())
    }

    @Test fun reportUser() {
        profile()
        waitFor("Report"); click("Report")
        rule.onNodeWithText("Scam").performClick()
        rule.onNodeWithText("Send").performClick()
        rule.waitUntil(10_000) { synchronized(srv.st) { srv.st.reports.isNotEmpty() } }
        val r = synchronized(srv.st) { srv.st.reports.single() }
        assertEquals(listOf("user", "scam", id("Bea")), listOf(r.str("kind"), r.str("reason"), r.str("target")))
        rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Thanks, report sent" }
    }

    @Test fun settingsPidCopySkinLanguage() {
        show { SettingsScreen({}, {}, {}) }
        waitFor(pid("Ada").chunked(3).joinToString(" "))
        rule.onNodeWithContentDescription("Copy").performClick()
        assertEquals(pid("Ada"), app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        click("Sunrise")
        assertEquals(Color(0xFFFDF1E4), Mz.bg)
        assertEquals("sunrise", Skin.get(app))
        click("Deutsch")
        waitFor("Einstellungen")
        assertEquals("de", I18n.lang)
    }

    @Test fun signOutSecondDevice() {
        runBlocking { app.api.post("/api/login", json("email" to "ada@mireto.test", "password" to "geheim123", "device" to "dAda2")) }
        fun ada() = synchronized(srv.st) { srv.st.sessions.values.filter { it.uid == id("Ada") }.map { it.device } }
        assertEquals(setOf("dAda", "dAda2"), ada().toSet())
        show { SettingsScreen({}, {}, {}) }
        waitFor("Sign out device"); click("Sign out device")
        rule.waitUntil(10_000) { ada() == listOf("dAda") }
    }

    @Test fun deleteAccountNeedsThePassword() {
        var out = false
        show { ProfileEditScreen({}, { out = true }) }
        click("Delete account")
        val pw = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        pw.performTextInput("falsch")
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Wrong password." }
        assertFalse(out)
        pw.performTextClearance(); pw.performTextInput("geheim123")
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(10_000) { out }
        assertFalse(synchronized(srv.st) { srv.st.users.containsKey(id("Ada")) })
    }

    @Test fun ringMessageAndAdhanTonesAreStored() {
        show { RingScreen {} }
        click("🎶 Oud")
        assertEquals("oud", RingSet.tone(app))
        click("Marimba")
        assertEquals("marimba", Tones.msgTone(app))
        click("Adhan")
        assertEquals("adhan", Tones.adhan(app))
    }
}
