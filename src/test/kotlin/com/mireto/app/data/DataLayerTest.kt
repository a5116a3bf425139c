/*
 * Robolectric tests of the app's data layer (Api, Session, ChatHub and Media) as MzApp wires it,
 * against one StubServer shared by every test in the class. Each account gets a unique email, so
 * tests on the shared server do not collide. The app signs in as one account while other() plays a
 * second client with its own bearer token. Waits go through the suspend until, which polls with
 * delay so that coroutines on runBlocking's thread keep running.
 */
package com.mireto.app.data

import android.graphics.Bitmap
import android.net.Uri
import com.mireto.app.MzApp
import com.mireto.stub.Running
import com.mireto.stub.StubServer
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The data layer through MzApp's own Api/Session/ChatHub, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DataLayerTest {
    companion object {
        lateinit var srv: Running
        @BeforeClass @JvmStatic fun up() { srv = StubServer.start(); System.setProperty("mireto.server", srv.base) }
        @AfterClass @JvmStatic fun down() { System.clearProperty("mireto.server"); srv.stop() }
    }

    private val app get() = MzApp.app

    /** Registers and verifies a fresh account through the app's Api; returns {token, user}. */
    private suspend fun account(name: String, device: String = app.session.deviceId): JSONObject {
        // nanoTime makes each address unique across calls, even for the same name.
        val email = "$name${System.nanoTime()}@test.example"
        app.api.post("/api/register", json("email" to email, "password" to "secret123", "name" to name, "consent" to true, "age16" to true))
        // Registering does not sign the app in; the email is added to the verify reply so that a
        // later login can reuse it.
        return app.api.post("/api/verify", json("email" to email, "code" to srv.code(email), "device" to device)).put("email", email)
    }
    private fun signIn(r: JSONObject) = app.session.set(r.getString("token"), User.from(r.getJSONObject("user")))

    /** A request as another client (its own token). */
    private fun other(token: String, method: String, path: String, body: JSONObject? = null): JSONObject {
        // The body stays null for GET and DELETE, since OkHttp rejects a request body on GET.
        val req = Request.Builder().url(srv.base + path).header("Authorization", "Bearer $token")
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType())).build()
        return app.api.http.newCall(req).execute().use { JSONObject(it.body!!.string()) }
    }

    private suspend fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // delay suspends instead of blocking, so coroutines on runBlocking's thread can run
        // between checks; the assert fails once 10 s have passed.
        while (!ok()) { assertTrue("timed out: $what", System.currentTimeMillis() < end); delay(50) }
    }

    @Test fun hubLoadsChatsAndThreadSendsAndReceivesOverSocket() = runBlocking {
        val b = account("Bea"); val a = account("Ali")
        val aId = a.getJSONObject("user").getString("id")
        // Bea creates the chat and posts before Ali signs in, so Ali's hub must learn of it from
        // the initial load, with one unread message.
        val chatId = other(b.getString("token"), "POST", "/api/chats", json("members" to org.json.JSONArray().put(aId)))
            .getJSONObject("chat").getString("id")
        other(b.getString("token"), "POST", "/api/chats/$chatId/messages", json("text" to "hallo", "cid" to "c1"))
        signIn(a)
        app.hub.start()
        val chat = withTimeout(10_000) { app.hub.chats.first { it.isNotEmpty() } }.single()
        assertEquals("Bea", chat.name); assertEquals("hallo", chat.last?.text); assertEquals(1, chat.unread)

        // open returns a job, and join waits until the thread is loaded.
        app.hub.open(chatId).join()
        assertEquals(listOf("hallo"), app.hub.thread(chatId).value.map { it.text })
        // Opening the thread marks it read, but the unread count drops asynchronously, which is
        // why this polls.
        until("marked read") { app.hub.chats.value.single().unread == 0 }

        val sent = app.hub.sendText(chatId, "hi Bea")
        assertEquals(aId, sent.from)
        // Ali's socket must be subscribed on the server before Bea posts, so the third message has
        // to arrive over the socket.
        until("socket subscribed") { synchronized(srv.st) { srv.st.socks.values.any { it.uid == aId } } }
        other(b.getString("token"), "POST", "/api/chats/$chatId/messages", json("text" to "wie geht's?", "cid" to "c2"))
        until("message over the socket") { app.hub.thread(chatId).value.size == 3 }
        assertEquals(listOf("hallo", "hi Bea", "wie geht's?"), app.hub.thread(chatId).value.map { it.text })
        assertEquals("wie geht's?", app.hub.chats.value.single().last?.text)
        app.hub.stop()
    }

    @Test fun imageUploadAndDownloadAreByteIdentical() = runBlocking {
        val b = account("Bea"); val a = account("Ali")
        val chatId = other(b.getString("token"), "POST", "/api/chats",
            json("members" to org.json.JSONArray().put(a.getJSONObject("user").getString("id")))).getJSONObject("chat").getString("id")
        signIn(a)
        app.hub.open(chatId).join()
        val png = File(app.cacheDir, "pic.png")
        val bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()); setPixel(3, 4, -1) }
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }

        Media.sendImage(app, app.api, app.hub, chatId, Uri.fromFile(png), "Bild")
        // sendImage returns once the send is done, and no entry is left in the outbox map.
        assertEquals(emptyMap<String, Media.Sending>(), Media.sending.value)
        val m = app.hub.thread(chatId).value.single()
        assertEquals("Bild", m.text); assertEquals("image", m.media?.kind)
        val id = m.media!!.id
        // The local copy is read for comparison and then deleted, so download must fetch the file
        // from the server.
        val kept = Media.localOf(app, id, "foto.jpg").readBytes()
        Media.localOf(app, id, "foto.jpg").delete()

        var last = 0f
        val f = Media.download(app, app.api, chatId, id, "foto.jpg") { last = it }
        assertArrayEquals(kept, f.readBytes())
        // The progress callback's final value must be exactly 1f.
        assertEquals(1f, last)
        assertTrue(Media.hasLocal(app, id, "foto.jpg"))
    }

    /** A send keeps going when the chat screen that started it goes away (its scope is cancelled). */
    @Test fun sendOutlivesTheScreenThatStartedIt() = runBlocking {
        val gate = CompletableDeferred<Unit>(); var sent = false
        val screen = CoroutineScope(Dispatchers.IO)
        // The send body blocks on gate, so its outbox entry is visible and still pending when the
        // screen's scope is cancelled.
        screen.launch { Media.outbox("k1", "c1", "image", null, "") { gate.await(); sent = true } }
        until("outbox entry") { "k1" in Media.sending.value }
        screen.cancel(); gate.complete(Unit)
        // After the cancel the body still finishes and its entry is removed.
        until("send finished") { sent && "k1" !in Media.sending.value }
    }

    @Test fun unauthorizedSignsOut() = runBlocking {
        signIn(account("Ali"))
        // UNDISPATCHED starts waiting on signedOut at once, before the logout, so the signal from
        // the unauthorized reply that follows is not missed.
        val gone = async(start = CoroutineStart.UNDISPATCHED) { app.api.signedOut.first() }
        app.api.post("/api/logout")                         // the server forgets this token
        val e = runCatching { app.api.get("/api/me") }.exceptionOrNull() as ApiError
        assertEquals("unauthorized", e.code)
        withTimeout(5_000) { gone.await() }
        // Signed out but not kicked: a forgotten token counts as unauthorized, not as a removed
        // session.
        assertFalse(app.session.signedIn); assertFalse(app.api.kicked)
    }

    @Test fun kickedSessionSetsKicked() = runBlocking {
        val a = account("Ali")
        signIn(a)
        // The same account on another device removes this device's session.
        val o = app.api.post("/api/login", json("email" to a.getString("email"), "password" to "secret123", "device" to "other"))
        // The session that is not current for the new login is the app's own.
        val mine = other(o.getString("token"), "GET", "/api/me/sessions").getJSONArray("sessions")
            .objects { it }.first { !it.optBoolean("current") }
        other(o.getString("token"), "DELETE", "/api/me/sessions/" + mine.getString("sid"))
        val e = runCatching { app.api.get("/api/chats") }.exceptionOrNull() as ApiError
        assertEquals("kicked", e.code)
        // A removed session both sets kicked and signs the app out.
        assertTrue(app.api.kicked); assertFalse(app.session.signedIn)
    }
}
