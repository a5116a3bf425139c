package com.mireto.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.mireto.app.MzApp
import com.mireto.app.data.User
import com.mireto.app.data.json
import com.mireto.stub.Running
import com.mireto.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not a test: run with -Dtest=Start). Starts the server stand-in, then the
 * app as Android does (the manifest's MzApp, then MainActivity), and writes target/start/screen.png and
 * screen.txt (the visible texts). -Dstart=user: signed in as a stand-in user with one chat;
 * -Dstart=chat: that chat opened by id through wantChat, as a notification tap does.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi") // a phone-sized screen
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val srv = standIn()
        val mode = System.getProperty("start").orEmpty()
        val intent = Intent(MzApp.app, MainActivity::class.java)
        if (mode == "user" || mode == "chat") {
            val app = MzApp.app
            val bea = signUp(srv, "Bea", "bea@mireto.test")
            val ada = signUp(srv, "Ada", "ada@mireto.test")
            // Ada writes to Bea, Bea answers; then Ada's stored session, as after an earlier sign-in.
            fun use(r: JSONObject) = app.session.set(r.getString("token"), User.from(r.getJSONObject("user")))
            fun say(chat: String, text: String) = runBlocking { app.api.post("/api/chats/$chat/messages", json("cid" to text.hashCode().toString(), "text" to text)) }
            use(ada)
            val chat = runBlocking { app.api.post("/api/chats", json("members" to JSONArray().put(bea.getJSONObject("user").getString("id")))) }
                .getJSONObject("chat").getString("id")
            say(chat, "Hallo Bea 👋")
            use(bea); say(chat, "Hallo Ada! Wie geht's?")
            use(ada)
            app.hub.start()
            if (mode == "chat") intent.putExtra("chatId", chat)
        }
        val out = File("target/start").apply { mkdirs() }
        ActivityScenario.launch<MainActivity>(intent).use { sc ->
            rule.settle()
            sc.onActivity { shot(rule, it, File(out, "screen.png")) }
            File(out, "screen.txt").writeText(rule.texts().joinToString("\n", postfix = "\n"))
        }
        println("start: wrote ${out.absolutePath}/screen.png and screen.txt")
    }
}

/** Starts the server stand-in and points the app at it (the one setting). */
internal fun standIn(): Running = StubServer.start(0).also { System.setProperty("mireto.server", it.base) }

/** Signs [name] up on the stand-in through the app's Api and verifies the e-mail: the {token, user} reply. */
internal fun signUp(srv: Running, name: String, email: String, pw: String = "geheim123"): JSONObject = runBlocking {
    val api = MzApp.app.api
    api.post("/api/register", json("name" to name, "email" to email, "password" to pw, "consent" to true, "age16" to true))
    api.post("/api/verify", json("email" to email, "code" to srv.code(email), "device" to "d_$name"))
}

/** Visible texts of every Compose root (the activity and its dialogs), in tree order. */
internal fun ComposeTestRule.texts(): List<String> {
    fun SemanticsNode.all(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) + children.flatMap { it.all() }
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { it.all() }.filter { it.isNotBlank() }
}

/** Idles the UI until its texts stop changing (network replies included), at most [ms]. */
internal fun ComposeTestRule.settle(ms: Long = 10_000) {
    val end = System.currentTimeMillis() + ms
    var last = listOf<String>(); var same = 0
    while (same < 4 && System.currentTimeMillis() < end) {
        waitForIdle(); Thread.sleep(150)
        val t = texts(); if (t == last) same++ else { same = 0; last = t }
    }
}

/** Draws the activity's window, then any dialog window over it, into a PNG. */
internal fun shot(rule: ComposeTestRule, a: Activity, f: File) {
    val base = a.window.decorView
    val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    base.draw(c)
    rule.onAllNodes(isRoot()).fetchSemanticsNodes().mapNotNull { (it.root as? ViewRootForTest)?.view?.rootView }
        .distinct().filter { it !== base }.forEach { v ->
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            c.save(); c.translate(at[0].toFloat(), at[1].toFloat()); v.draw(c); c.restore()
        }
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
