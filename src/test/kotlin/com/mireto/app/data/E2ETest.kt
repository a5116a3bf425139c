package com.mireto.app.data

import android.app.Application
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import com.mireto.stub.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class E2ETest {
    private val srv = StubServer.start().also { System.setProperty("mireto.server", it.base) }
    @After fun stop() { srv.stop(); System.clearProperty("mireto.server") }

    /** One signed-in device: own prefs (session, key pair); [use] makes it the device E2E runs as. */
    private inner class Dev(val name: String) {
        val ctx = ApplicationProvider.getApplicationContext<Application>().let { a ->
            object : ContextWrapper(a) { override fun getSharedPreferences(n: String, m: Int) = a.getSharedPreferences("$n.$name", m) } }
        val session = Session(ctx); val api = Api(session)
        val id get() = session.user!!.id
        fun use() = E2E.init(ctx)
        init { runBlocking {
            val email = "$name@test.example"
            api.post("/api/register", json("email" to email, "password" to "secret123", "name" to name, "consent" to true, "age16" to true))
            val r = api.post("/api/verify", json("email" to email, "code" to srv.code(email), "device" to session.deviceId))
            session.set(r.str("token"), User.from(r.getJSONObject("user")))
        } }
    }
    /** Each device publishes its key; the last one stays the device E2E runs as. */
    private suspend fun keys(vararg ds: Dev) = ds.forEach { it.use(); E2E.register(it.api) }
    private suspend fun chat(from: Dev, vararg to: Dev) =
        from.api.post("/api/chats", json("members" to JSONArray(to.map { it.id }))).getJSONObject("chat").str("id")

    /** Sealed on A, stored by the server without plain text, opened on B; a tampered copy stays closed. */
    @Test fun sealOnOneDeviceOpenOnTheOther() = runBlocking {
        val a = Dev("a"); val b = Dev("b"); keys(b, a)
        val c = chat(a, b)
        val env = E2E.sealBody(a.api, c, a.id, "Hallo Welt")!!
        a.api.post("/api/chats/$c/messages", json("text" to "", "e2e" to env, "cid" to "x1"))
        b.use()
        val got = b.api.get("/api/chats/$c").getJSONArray("messages").getJSONObject(0)
        assertEquals("", got.str("text"))
        val c0 = env.str("c"); val flip = c0.replaceRange(5, 6, if (c0[5] == 'A') "B" else "A")
        val bad = JSONObject(got.toString()).apply { getJSONObject("e2e").put("c", flip) }
        assertEquals("", E2E.openJson(c, bad).str("text")); assertEquals(0, bad.optInt("_e2e"))
        E2E.openJson(c, got)
        assertEquals("Hallo Welt", got.str("text")); assertEquals(1, got.optInt("_e2e"))
        val chat = b.api.get("/api/chats").getJSONArray("chats").getJSONObject(0)
        E2E.openLast(chat)
        assertEquals("Hallo Welt", chat.getJSONObject("last").str("text"))
    }

    /** Media meta rebuilds the media fields; the file key opens the sealed bytes, a cut file throws. */
    @Test fun sealedMediaOpensWithItsKey() = runBlocking {
        val a = Dev("a"); val b = Dev("b"); keys(b, a)
        val c = chat(a, b)
        val bytes = ByteArray(2 * 65536) { (it * 7).toByte() }
        val f = File.createTempFile("seal", ".bin")
        val k = E2E.sealFile(bytes.inputStream(), f)
        val meta = json("n" to "foto.jpg", "y" to "image/jpeg", "d" to 0, "th" to "T", "kind" to "image", "k" to k)
        val msg = json("text" to "", "media" to json("id" to "m1"), "e2e" to E2E.sealBody(a.api, c, a.id, "", meta))
        val md = E2E.openJson(c, msg).getJSONObject("media")
        assertEquals("image|foto.jpg|T", "${md.str("kind")}|${md.str("name")}|${md.str("thumb")}")
        val out = ByteArrayOutputStream()
        E2E.openFile(f.inputStream(), E2E.fileKey("m1")!!.first, out)
        assertArrayEquals(bytes, out.toByteArray())
        val cut = f.readBytes().copyOf(2 * (65536 + 16))
        assertTrue(runCatching { E2E.openFile(cut.inputStream(), k, ByteArrayOutputStream()) }.isFailure)
        assertNull(E2E.fileKey("m2"))
    }

    /** A member without a published key, or one whose device signed out, means no sealing (plain text). */
    @Test fun memberWithoutKeyCannotBeSealedFor() = runBlocking {
        val a = Dev("a"); val b = Dev("b"); val d = Dev("d"); keys(b, a)
        val g = chat(a, b, d)
        assertNull(E2E.canSeal(a.api, g))
        assertNull(E2E.sealBody(a.api, g, a.id, "hi"))
        keys(d, a)
        assertNotNull(E2E.sealBody(a.api, g, a.id, "hi"))
        b.use(); E2E.signOut(b.api); a.use()
        assertNull(E2E.canSeal(a.api, g))
    }
}
