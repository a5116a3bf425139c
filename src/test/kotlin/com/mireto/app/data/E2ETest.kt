/*
 * End-to-end encryption tests between two devices on one StubServer: the app itself and Dev
 * instances whose wrapped Context keeps prefs, files and cache apart by name. E2E holds one
 * current device per process, so each test calls use() on a device before work that needs that
 * device's keys. The tests check that the server stores only envelopes and sealed blobs and that
 * the other device opens them. They also check that a tampered envelope leaves one message
 * unopened, that missing keys fall back to plain text, that a failed key lookup sends nothing, and
 * that a truncated sealed file fails to open.
 */
package com.mireto.app.data

import android.content.ContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import com.mireto.app.MzApp
import com.mireto.stub.Running
import com.mireto.stub.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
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

/** E2E between two signed-in devices: the app (MzApp) and a second device with its own prefs, files and hub. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class E2ETest {
    companion object {
        lateinit var srv: Running
        @BeforeClass @JvmStatic fun up() { srv = StubServer.start(); System.setProperty("mireto.server", srv.base) }
        @AfterClass @JvmStatic fun down() { System.clearProperty("mireto.server"); srv.stop() }
    }
    private val app get() = MzApp.app

    /** A device: [ctx] keeps its prefs and files apart; [use] makes it the device E2E runs as (one per process). */
    private inner class Dev(val name: String, val ctx: android.content.Context = object : ContextWrapper(MzApp.app) {
        override fun getSharedPreferences(n: String, m: Int) = baseContext.getSharedPreferences("$n.$name", m)
        override fun getFilesDir() = File(baseContext.filesDir, name).apply { mkdirs() }
        override fun getCacheDir() = File(baseContext.cacheDir, name).apply { mkdirs() }
    }) {
        // Passing app itself reuses the app's session, api and hub; any other context gets its own
        // set.
        val session = if (ctx === app) app.session else Session(ctx)
        val api = if (ctx === app) app.api else Api(session)
        val hub = if (ctx === app) app.hub else ChatHub(ctx, api, session, LocalStore(ctx))
        val id get() = session.user!!.id
        fun use() = E2E.init(ctx)
        /** Signs up; with [start] the hub starts (publishing the device key) and the key is awaited. */
        suspend fun up(start: Boolean = true): Dev {
            val email = "$name${System.nanoTime()}@test.example"
            api.post("/api/register", json("email" to email, "password" to "secret123", "name" to name, "consent" to true, "age16" to true))
            val r = api.post("/api/verify", json("email" to email, "code" to srv.code(email), "device" to session.deviceId))
            session.set(r.str("token"), User.from(r.getJSONObject("user")))
            if (!start) return this
            // use() comes before hub.start so that the key published on start belongs to this
            // device; the wait looks for a server key entry under this user's id.
            use(); hub.start()
            until("key of $name") { synchronized(srv.st) { srv.st.keys.keys.any { it.startsWith("$id/") } } }
            return this
        }
    }
    private suspend fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) { assertTrue("timed out: $what", System.currentTimeMillis() < end); delay(50) }
    }
    private suspend fun chat(from: Dev, vararg to: Dev) =
        from.api.post("/api/chats", json("members" to JSONArray(to.map { it.id }))).getJSONObject("chat").str("id")
    private fun stored(chatId: String) = synchronized(srv.st) { srv.st.chats[chatId]!!.msgs.last().let { JSONObject(it.toString()) } }

    @Test fun sealedTextAndImageReachTheOtherDevice() = runBlocking {
        // a is set up last, so E2E is running as a's device when a sends below.
        val b = Dev("b").up(); val a = Dev("a", app).up()
        val c = chat(a, b)
        b.hub.open(c).join()
        assertEquals("geheim", a.hub.sendText(c, "geheim").text)
        // The server copy has empty text and an e2e envelope, so the plaintext never reaches it.
        assertEquals("", stored(c).str("text")); assertTrue(stored(c).has("e2e"))

        val png = File(app.cacheDir, "pic.png")
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        Media.sendImage(app, a.api, a.hub, c, Uri.fromFile(png), "Bild")
        val mid = stored(c).getJSONObject("media").str("id")
        // The image blob is stored sealed, and its message again carries no text.
        assertEquals("", stored(c).str("text")); assertTrue(synchronized(srv.st) { srv.st.blobs[mid]!!.info.optBoolean("sealed") })

        // Device B opens both with its own key pair.
        b.use()
        b.hub.open(c).join()
        val got = b.hub.thread(c).value
        assertEquals(listOf("geheim", "Bild"), got.map { it.text })
        assertEquals("image", got[1].media?.kind)
        assertEquals("Bild", b.hub.chats.value.single().last?.text)
        val f = Media.download(b.ctx, b.api, c, mid, "foto.jpg") {}
        // The file B downloads must match A's local copy byte for byte.
        assertArrayEquals(Media.localOf(app, mid, "foto.jpg").readBytes(), f.readBytes())
        a.hub.stop(); b.hub.stop()
    }

    @Test fun tamperedEnvelopeStaysUnopenedAndTheHubGoesOn() = runBlocking {
        val b = Dev("b").up(); val a = Dev("a", app).up()
        val c = chat(a, b)
        a.hub.open(c).join()
        b.hub.sendText(c, "eins")
        val env = stored(c).getJSONObject("e2e")
        // One character of the envelope's c field is swapped between A and B, then posted directly
        // through the api so that no sealing happens.
        val s = env.str("c"); env.put("c", s.replaceRange(5, 6, if (s[5] == 'A') "B" else "A"))
        b.api.post("/api/chats/$c/messages", json("text" to "", "e2e" to env, "cid" to "bad"))
        b.hub.sendText(c, "drei")
        until("three over the socket") { a.hub.thread(c).value.size == 3 }
        // The tampered message shows empty text, and the hub keeps delivering the next one.
        assertEquals(listOf("eins", "", "drei"), a.hub.thread(c).value.map { it.text })
        assertEquals(0, a.hub.thread(c).value[1].raw.optInt("_e2e"))
        a.hub.stop(); b.hub.stop()
    }

    @Test fun memberWithoutKeySendsPlainText() = runBlocking {
        val b = Dev("b").up(); val a = Dev("a", app).up()
        // d is registered without starting its hub, so it publishes no key and the group message
        // stays plain.
        val g = chat(a, b, Dev("d").up(start = false))
        a.hub.sendText(g, "offen")
        assertEquals("offen", stored(g).str("text")); assertFalse(stored(g).has("e2e"))
        // B signs out: its key is withdrawn, so the direct chat falls back to plain text too.
        val c = chat(a, b)
        // E2E switches to B for the sign-out and back to A for the send.
        b.use(); E2E.signOut(b.api); a.use()
        a.hub.sendText(c, "auch offen")
        assertEquals("auch offen", stored(c).str("text"))
        a.hub.stop(); b.hub.stop()
    }

    @Test fun failedKeyLookupSendsNothingInPlainText() = runBlocking {
        val b = Dev("b").up(); val a = Dev("a", app).up()
        val c = chat(a, b)
        // An extra, invalid key entry for one of B's devices makes the lookup of B's keys fail.
        synchronized(srv.st) { srv.st.keys["${b.id}/bad"] = json("uid" to b.id, "device" to "bad", "key" to "AAAA") }
        val e = runCatching { a.hub.sendText(c, "geheim") }.exceptionOrNull()
        assertEquals("e2e_unavailable", (e as ApiError).code)
        // The failed send stores no message at all, not even a plain one.
        assertTrue(synchronized(srv.st) { srv.st.chats[c]!!.msgs.isEmpty() })
        a.hub.stop(); b.hub.stop()
    }

    @Test fun cutSealedFileDoesNotOpen() {
        val f = File(app.cacheDir, "s.bin")
        // The input is two spans of 65536 bytes with cycling byte values.
        val k = E2E.sealFile(ByteArray(2 * 65536) { it.toByte() }.inputStream(), f)
        // copyOf keeps only the first 2 * (65536 + 16) bytes of the sealed file, and would pad
        // with zeros if the file were shorter; opening that must fail.
        val cut = f.readBytes().copyOf(2 * (65536 + 16))
        assertTrue(runCatching { E2E.openFile(cut.inputStream(), k, ByteArrayOutputStream()) }.isFailure)
    }
}
