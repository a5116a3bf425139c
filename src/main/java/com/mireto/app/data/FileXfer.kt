/*
 * Shares files between chat peers without uploading them. share() copies a picked file and a
 * name/type sidecar into private storage and posts only its metadata to the chat. request() asks
 * the holder for a missing file over relayed signalling. The holder's handle() branch for "req"
 * opens a connection and channel, and streams a JSON header, binary chunks and a final "__end__"
 * text frame. The requester's receive() writes the data to a ".part" file, renames it when done
 * and opens it. Both sides find their connection by a request id in out or pend, and start() must
 * run before any signalling is handled.
 */
package com.mireto.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import com.mireto.app.MzApp
import com.mireto.app.call.Rtc
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Peer-to-peer file sharing: files are fetched on demand over a WebRTC DataChannel, with
 * server-relayed signalling (`t:'ft'`). Files are stored in the app's files dir.
 */
object FileXfer {
    /**
     * SupervisorJob keeps one failing transfer coroutine from cancelling the others, and the IO
     * dispatcher suits the file reads and writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps a file id to a display text: "…" while waiting for an offer, "0 %" to "100 %" while
     * receiving, and "✗" after a failure. The entry is removed when the file arrives.
     */
    private val _prog = MutableStateFlow<Map<String, String>>(emptyMap())
    val progress: StateFlow<Map<String, String>> = _prog

    /**
     * Holds a sender connection until 20 s after "__end__", or until the 30 s open timeout.
     */
    private val out = ConcurrentHashMap<String, PeerConnection>()          // rid -> sender pc
    /**
     * Holds one entry per running fetch; request() refuses a second fetch for a file id that
     * already has an entry.
     */
    private val pend = ConcurrentHashMap<String, Pend>()                   // rid -> receiver state
    /**
     * Built once by iceServers(), then reused for every later connection.
     */
    private var ice: List<PeerConnection.IceServer>? = null
    private var started = false

    /**
     * Fields not in the constructor are filled later: size from the sender's header, got as chunks
     * arrive, os and tmp on the first binary chunk, and pc when the offer arrives.
     */
    private class Pend(val rid: String, val fileId: String, val from: String, val chatId: String,
        var name: String, var type: String) {
        var size = 0L; var got = 0L; var os: FileOutputStream? = null; var tmp: File? = null; var pc: PeerConnection? = null
    }

    private fun dir(c: Context): File = File(c.filesDir, "shared").apply { mkdirs() }
    private fun fileOf(c: Context, id: String) = File(dir(c), id)
    private fun metaOf(c: Context, id: String) = File(dir(c), "$id.json")
    /**
     * Keeps a peer-supplied id a single name inside the shared dir, so "../x" or "a/b" is refused.
     */
    private fun okId(id: String) = id.isNotEmpty() && !id.contains('/') && !id.contains('\\') && !id.contains("..")
    fun has(c: Context, id: String) = okId(id) && fileOf(c, id).exists()

    /**
     * An empty text removes the entry instead of storing it. update() keeps concurrent changes from
     * overwriting each other.
     */
    private fun setProg(id: String, t: String) { _prog.update { if (t.isEmpty()) it - id else it + (id to t) } }

    /**
     * Ends a fetch that stopped before `__end__`: the partial file is closed and deleted, the
     * connection closed, and the file id can be requested again.
     */
    private fun drop(st: Pend) {
        // Only the caller that removes the entry does the cleanup. ICE failure and channel close
        // can both fire, and a fetch already completed and removed is not deleted.
        if (pend.remove(st.rid) == null) return
        runCatching { st.os?.close() }; st.tmp?.delete(); runCatching { st.pc?.close() }; setProg(st.fileId, "✗")
    }

    /** begin listening for fetch signalling (messages are relayed by the server) */
    fun start() {
        if (started) return
        started = true
        scope.launch {
            MzApp.app.hub.events.collect { ev ->
                if (ev.str("t") == "ft") runCatching { handle(ev) }
            }
        }
    }

    /**
     * Reads "/api/config", where each entry's "urls" may be an array or a single string, and
     * entries without urls are skipped. If the request fails or yields nothing, one public STUN
     * server is used and cached like any other result.
     */
    private suspend fun iceServers(): List<PeerConnection.IceServer> {
        ice?.let { return it }
        val arr = runCatching { MzApp.app.api.get("/api/config").optJSONArray("iceServers") }.getOrNull()
        val list = mutableListOf<PeerConnection.IceServer>()
        if (arr != null) for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            val urls = e.optJSONArray("urls")?.let { a -> (0 until a.length()).map { a.getString(it) } }
                ?: listOfNotNull(e.optString("urls", "").ifEmpty { null })
            if (urls.isEmpty()) continue
            val b = PeerConnection.IceServer.builder(urls)
            if (e.has("username")) b.setUsername(e.optString("username"))
            if (e.has("credential")) b.setPassword(e.optString("credential"))
            list.add(b.createIceServer())
        }
        if (list.isEmpty()) list.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
        ice = list; return list
    }

    /**
     * Wraps data in the relayed "ft" envelope; toSid, when known, addresses the peer session that
     * sent the previous message.
     */
    private fun note(to: String, chatId: String, data: JSONObject, toSid: String? = null) {
        MzApp.app.hub.sendRaw(json("t" to "ft", "to" to to, "chatId" to chatId, "data" to data, "toSid" to toSid))
    }

    /** Copy a picked Uri into the store and send its metadata as a chat message. */
    suspend fun share(c: Context, chatId: String, uri: Uri, caption: String = ""): Message = withContext(Dispatchers.IO) {
        // These defaults stay when the provider gives no row or lacks the columns.
        var name = "file"; var size = 0L
        c.contentResolver.query(uri, null, null, null, null)?.use { cur ->
            if (cur.moveToFirst()) {
                cur.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let { name = cur.getString(it) ?: name }
                cur.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 }?.let { size = cur.getLong(it) }
            }
        }
        val type = c.contentResolver.getType(uri) ?: "application/octet-stream"
        // "f" plus 15 hex characters gives a 16-character id that passes okId().
        val id = "f" + java.util.UUID.randomUUID().toString().replace("-", "").take(15)
        // A source that cannot be opened (null or throwing) is refused as bad_file_type.
        runCatching { c.contentResolver.openInputStream(uri) }.getOrNull()?.use { inp -> fileOf(c, id).outputStream().use { inp.copyTo(it) } }
            ?: throw ApiError("bad_file_type")
        // A missing or zero provider size falls back to the length of the copy just written.
        if (size <= 0) size = fileOf(c, id).length()
        // This sidecar is what the sending side reads to fill the header when a peer requests the
        // file.
        metaOf(c, id).writeText(json("name" to name, "type" to type).toString())

        // small inline JPEG preview, kept under 24000 chars of base64
        var thumb = ""
        if (type.startsWith("image/")) thumb = runCatching {
            val bmp = Media.decode(c, uri, 160) ?: return@runCatching ""
            // Qualities tried are 70, 55, 40 and 25; after 25, q becomes 10 and the loop stops, so
            // a preview still at or above 24000 chars is left out.
            var q = 70
            do {
                val baos = java.io.ByteArrayOutputStream()
                bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, q, baos)
                thumb = "data:image/jpeg;base64," + android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP)
                q -= 15
            } while (thumb.length >= 24000 && q > 10)
            if (thumb.length >= 24000) "" else thumb
        }.getOrDefault("")

        // Name and type are cut to 160 and 100 chars, and an empty thumb becomes null.
        val fileObj = json("id" to id, "name" to name.take(160), "size" to size, "type" to type.take(100), "thumb" to thumb.ifEmpty { null })
        // The Message returned by share() is whatever hub.sendExtra yields.
        MzApp.app.hub.sendExtra(chatId, json("file" to fileObj, "text" to caption.ifEmpty { null }))
    }

    /** download on demand and then open */
    fun request(c: Context, fileId: String, from: String, chatId: String, name: String, type: String) {
        if (!okId(fileId)) return
        // A file already stored opens at once with no network traffic.
        if (has(c, fileId)) { open(c, fileId, name, type); return }
        if (pend.values.any { it.fileId == fileId }) return
        // The rid ties every later offer, answer and ice message to this fetch.
        val rid = java.util.UUID.randomUUID().toString().take(8)
        pend[rid] = Pend(rid, fileId, from, chatId, name, type)
        setProg(fileId, "…")
        note(from, chatId, json("kind" to "req", "fileId" to fileId, "rid" to rid))
        // If no offer has arrived within 15 s (pc still null), the fetch is abandoned. The
        // remove() check keeps a fetch already ended elsewhere from being marked failed.
        scope.launch { kotlinx.coroutines.delay(15_000); if (pend[rid]?.pc == null && pend.remove(rid) != null) setProg(fileId, "✗") }
    }

    /** Copies a stored file under a safe name and opens it with a chooser. */
    fun open(c: Context, fileId: String, name: String, type: String) {
        runCatching {
            require(okId(fileId))
            // Files are copied into a separate folder under their display name, so a later file
            // with the same name overwrites the earlier copy.
            val dir = File(c.filesDir, "shared/open").apply { mkdirs() }
            // Replaces characters not allowed in file names; an empty name becomes "file".
            val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifEmpty { "file" }
            val f = File(dir, safe)
            fileOf(c, fileId).copyTo(f, true)
            // The FileProvider authority is the package name plus ".files".
            val uri = FileProvider.getUriForFile(c, c.packageName + ".files", f)
            c.startActivity(Intent.createChooser(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, type.ifEmpty { "*/*" }).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * No-op observer, so each call overrides only the callback it needs.
     */
    private open class Sdp : SdpObserver {
        override fun onCreateSuccess(s: SessionDescription) {}; override fun onSetSuccess() {}
        override fun onCreateFailure(e: String?) {}; override fun onSetFailure(e: String?) {}
    }
    /**
     * No-op connection observer, overridden per side for ICE, data channel and failure events.
     */
    private open class PcObs : PeerConnection.Observer {
        override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {}
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidate(c: IceCandidate) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
        override fun onAddStream(s: MediaStream?) {}
        override fun onRemoveStream(s: MediaStream?) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {}
        override fun onDataChannel(dc: DataChannel) {}
    }

    /**
     * Each side reacts to different kinds. The sender handles "req" and "answer" and the receiver
     * handles "offer"; "ice" is routed by rid to whichever side holds the connection.
     */
    private suspend fun handle(m: JSONObject) {
        val data = m.optJSONObject("data") ?: return
        val from = m.str("from"); val chatId = m.str("chatId"); val fromSid = m.strOrNull("fromSid")
        val app = MzApp.app

        when (data.str("kind")) {
            "req" -> {
                val fileId = data.str("fileId")
                // the id comes from the peer: never let it leave the shared dir
                if (!okId(fileId)) return
                if (!FileXfer.has(app, fileId)) return
                // A missing or unreadable sidecar yields empty name and type in the header, and
                // the receiver then keeps its own values.
                val meta = runCatching { JSONObject(metaOf(app, fileId).readText()) }.getOrDefault(JSONObject())
                val rid = data.str("rid")
                Rtc.init(app)
                // If no connection can be made, the request is ignored and the requester's 15 s
                // timeout marks it failed.
                val pc = Rtc.factory.createPeerConnection(PeerConnection.RTCConfiguration(iceServers()),
                    object : PcObs() {
                        override fun onIceCandidate(c: IceCandidate) {
                            note(from, chatId, json("kind" to "ice", "rid" to rid, "c" to candJson(c)), fromSid) }
                    }) ?: return
                out[rid] = pc
                // The sender creates the channel, so the receiver gets it through onDataChannel.
                val ch = pc.createDataChannel("file", DataChannel.Init())
                ch.registerObserver(object : DataChannel.Observer {
                    override fun onBufferedAmountChange(p: Long) {}
                    override fun onMessage(b: DataChannel.Buffer) {}
                    override fun onStateChange() {
                        // Streaming starts only on the OPEN transition; other state changes are
                        // ignored.
                        if (ch.state() != DataChannel.State.OPEN) return
                        scope.launch {
                            val f = fileOf(app, fileId)
                            // The header goes first so the receiver knows the size for its
                            // percentage.
                            ch.send(text(json("name" to meta.str("name"), "type" to meta.str("type"), "size" to f.length()).toString()))
                            f.inputStream().use { ins ->
                                val buf = ByteArray(64 * 1024); var ln: Int
                                // read() returns -1 at the end; copyOf(ln) is needed because the
                                // buffer is reused and the last chunk is usually shorter.
                                while (ins.read(buf).also { ln = it } > 0) {
                                    // Back-pressure: while more than 8 MiB is queued, it polls
                                    // every 20 ms before sending more.
                                    while (ch.bufferedAmount() > 8 * 1024 * 1024) kotlinx.coroutines.delay(20)
                                    ch.send(DataChannel.Buffer(java.nio.ByteBuffer.wrap(buf.copyOf(ln)), true))
                                }
                            }
                            ch.send(text("__end__"))
                            // The connection stays open 20 s so queued data can drain before
                            // closing.
                            kotlinx.coroutines.delay(20_000); runCatching { pc.close() }; out.remove(rid)
                        }
                    }
                })
                // A channel that has not opened within 30 s (no answer, or no connection) is
                // dropped with its connection.
                scope.launch { kotlinx.coroutines.delay(30_000); if (ch.state() == DataChannel.State.CONNECTING && out.remove(rid) != null) runCatching { pc.close() } }
                // The offer is sent only after the local description is set. Candidates then flow
                // through onIceCandidate to the requesting session.
                pc.createOffer(object : Sdp() { override fun onCreateSuccess(s: SessionDescription) {
                    pc.setLocalDescription(object : Sdp() { override fun onSetSuccess() {
                        note(from, chatId, json("kind" to "offer", "rid" to rid, "sdp" to json("type" to "offer", "sdp" to s.description)), fromSid)
                    } }, s) } }, MediaConstraints())
            }
            "offer" -> {
                val rid = data.str("rid"); val st = pend[rid] ?: return
                if (st.pc != null) return
                Rtc.init(app)
                val pc = Rtc.factory.createPeerConnection(PeerConnection.RTCConfiguration(iceServers()),
                    object : PcObs() {
                        override fun onIceCandidate(c: IceCandidate) {
                            note(from, chatId, json("kind" to "ice", "rid" to rid, "c" to candJson(c)), fromSid) }
                        override fun onDataChannel(dc: DataChannel) { receive(st, dc) }
                        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {
                            if (s == PeerConnection.IceConnectionState.FAILED) drop(st) }
                    }) ?: return
                // Setting pc here also stops request()'s 15 s timeout from abandoning this fetch.
                st.pc = pc
                val sdp = data.optJSONObject("sdp") ?: return
                // Chain: remote offer set, then answer created, then local answer set, then the
                // answer is sent.
                pc.setRemoteDescription(object : Sdp() { override fun onSetSuccess() {
                    pc.createAnswer(object : Sdp() { override fun onCreateSuccess(s: SessionDescription) {
                        pc.setLocalDescription(object : Sdp() { override fun onSetSuccess() {
                            note(from, chatId, json("kind" to "answer", "rid" to rid, "sdp" to json("type" to "answer", "sdp" to s.description)), fromSid)
                        } }, s) } }, MediaConstraints())
                } }, SessionDescription(SessionDescription.Type.OFFER, sdp.str("sdp")))
                setProg(st.fileId, "0 %")
            }
            "answer" -> {
                // An answer for an unknown or already-closed rid is ignored.
                val pc = out[data.str("rid")] ?: return
                val sdp = data.optJSONObject("sdp") ?: return
                pc.setRemoteDescription(Sdp(), SessionDescription(SessionDescription.Type.ANSWER, sdp.str("sdp")))
            }
            "ice" -> {
                val rid = data.str("rid")
                // Sender connections are looked up first, then the receiver's. A candidate for a
                // rid with no connection yet is ignored.
                val pc = out[rid] ?: pend[rid]?.pc ?: return
                val c = data.optJSONObject("c") ?: return
                // Empty candidate strings are skipped, and a missing sdpMLineIndex is taken as 0.
                if (c.str("candidate").isNotEmpty())
                    pc.addIceCandidate(IceCandidate(c.str("sdpMid"), c.optInt("sdpMLineIndex", 0), c.str("candidate")))
            }
        }
    }

    /**
     * Field names follow the browser RTCIceCandidate JSON shape, so either peer can read them.
     */
    private fun candJson(c: IceCandidate) = json("candidate" to c.sdp, "sdpMid" to c.sdpMid, "sdpMLineIndex" to c.sdpMLineIndex)

    private fun receive(st: Pend, dc: DataChannel) {
        val app = MzApp.app
        dc.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(p: Long) {}
            // A channel that closes before `__end__` ends the fetch.
            override fun onStateChange() { if (dc.state() == DataChannel.State.CLOSED) drop(st) }
            override fun onMessage(b: DataChannel.Buffer) {
                // Copies the remaining bytes out of the channel buffer before use.
                val d = ByteArray(b.data.remaining()); b.data.get(d)
                // Text frames are either "__end__" or the JSON header; any other text fails to
                // parse and is ignored.
                if (!b.binary) {
                    val txt = String(d, Charsets.UTF_8)
                    if (txt == "__end__") {
                        runCatching { st.os?.close() }
                        // Data is written to `<id>.part` and renamed only at the end, so `has()`
                        // stays false until the whole file has arrived. An empty file sends no
                        // chunk, so it is created here.
                        st.tmp?.let { it.renameTo(fileOf(app, st.fileId)) } ?: fileOf(app, st.fileId).createNewFile()
                        metaOf(app, st.fileId).writeText(json("name" to st.name, "type" to st.type).toString())
                        pend.remove(st.rid); setProg(st.fileId, ""); runCatching { st.pc?.close() }
                        // Opening is posted to the main thread.
                        android.os.Handler(android.os.Looper.getMainLooper()).post { open(app, st.fileId, st.name, st.type) }
                    } else runCatching {
                        val meta = JSONObject(txt)
                        // Name and type from the header replace the requested ones only when they
                        // are not empty.
                        st.size = meta.optLong("size"); st.name = meta.str("name").ifEmpty { st.name }; st.type = meta.str("type").ifEmpty { st.type }
                    }
                } else {
                    // The ".part" file is created lazily on the first chunk.
                    if (st.os == null) { st.tmp = File(dir(app), st.fileId + ".part"); st.os = FileOutputStream(st.tmp!!) }
                    st.os?.write(d); st.got += d.size
                    // For example, 3 MiB received of 12 MiB gives "25 %". Values above 100 are
                    // capped, and no update is made while size is 0.
                    if (st.size > 0) setProg(st.fileId, "${(st.got * 100L / st.size).coerceAtMost(100)} %")
                }
            }
        })
    }

    /**
     * Marked non-binary, so the receiver treats it as a text frame.
     */
    private fun text(s: String) = DataChannel.Buffer(java.nio.ByteBuffer.wrap(s.toByteArray(Charsets.UTF_8)), false)
}
