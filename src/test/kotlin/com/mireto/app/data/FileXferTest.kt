package com.mireto.app.data

import android.net.Uri
import com.mireto.app.MzApp
import com.mireto.app.call.Party
import com.mireto.app.call.until
import com.mireto.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileXferTest {
    /** Bea's device serves a file; mine fetches it over the stand-in DataChannel into the shared store. */
    @Test fun fileBytesArriveOverTheDataChannel() {
        val srv = StubServer.start(); System.setProperty("mireto.server", srv.base)
        try {
            val app = MzApp.app
            // FileXfer follows the hub of the first MzApp in this process; tests get a new MzApp each.
            FileXfer::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(FileXfer, false)
            FileXfer.start()
            val me = Party(srv, "me@x.org", "Me"); val bea = Party(srv, "bea@x.org", "Bea")
            app.session.set(me.token, User.from(me.user)); app.hub.start(); bea.listen()
            until { synchronized(srv.st) { srv.st.socks.values.count { it.uid.isNotEmpty() } == 2 } }
            val chat = bea.post("/api/chats", json("members" to JSONArray(listOf(me.id)))).getJSONObject("chat").str("id")
            bea.file = ByteArray(200_000) { (it % 251).toByte() }
            FileXfer.request(app, "f1", bea.id, chat, "a.bin", "application/octet-stream")
            until { FileXfer.has(app, "f1") }
            assertArrayEquals(bea.file, File(app.filesDir, "shared/f1").readBytes())
            // A transfer cut before its end marker leaves no part file, and the file can be fetched again.
            bea.cut = true
            FileXfer.request(app, "f2", bea.id, chat, "b.bin", "application/octet-stream")
            until { FileXfer.progress.value["f2"] == "✗" }
            assertFalse(File(app.filesDir, "shared/f2.part").exists())
            bea.cut = false
            FileXfer.request(app, "f2", bea.id, chat, "b.bin", "application/octet-stream")
            until { FileXfer.has(app, "f2") }
            // A source that cannot be opened is refused as bad_file_type.
            val e = runCatching { runBlocking { FileXfer.share(app, chat, Uri.fromFile(File(app.cacheDir, "gone.bin"))) } }.exceptionOrNull()
            assertEquals("bad_file_type", (e as ApiError).code)
            app.hub.stop()
        } finally { srv.stop(); System.clearProperty("mireto.server") }
    }
}
