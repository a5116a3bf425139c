package com.mireto.app.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.mireto.app.call.Call
import com.mireto.app.ui.T
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

// One WebSocket for the whole app: presence, delivery, new messages, call ringing. Reconnects
// with backoff. Chat mutations update in-memory lists the UI observes, so the list re-renders instantly.
class ChatHub(private val ctx: Context, private val api: Api, private val session: Session, private val store: LocalStore) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    private var ws: WebSocket? = null
    private var started = false
    private var retry = 0

    /** chats, newest activity first */
    private val _chats = MutableStateFlow(store.loadChats())
    val chats: StateFlow<List<Chat>> = _chats.asStateFlow()
    private val _events = MutableSharedFlow<JSONObject>(extraBufferCapacity = 64)
    val events: SharedFlow<JSONObject> = _events.asSharedFlow()
    private val _online = MutableStateFlow(false)
    val online: StateFlow<Boolean> = _online.asStateFlow()
    private val _presence = MutableStateFlow<Map<String, Pair<Boolean, Long>>>(emptyMap()) // uid -> online,lastSeen
    val presence: StateFlow<Map<String, Pair<Boolean, Long>>> = _presence.asStateFlow()

    // per-chat message flows, cleared on stop()
    private val threads = ConcurrentHashMap<String, MutableStateFlow<List<Message>>>()

    fun thread(chatId: String): StateFlow<List<Message>> =
        threads.getOrPut(chatId) { MutableStateFlow(store.loadThread(chatId)) }

    private var foreground = true
    fun setForeground(fg: Boolean) {
        foreground = fg
        if (!started) return
        send(json("t" to "away", "v" to !fg))
        if (fg) {
            // tell the server we're back, then make sure the socket is actually up
            // (it may have been dropped while backgrounded)
            send(json("t" to "here", "away" to false))
            // retry is reset so this reconnect starts at the shortest delay.
            if (ws == null) { retry = 0; connect() }
            refresh()                    // pick up whatever arrived while we were away
            viewing?.let { markRead(it) }
        }
    }

    /** the chat currently open on screen — messages there auto-mark read */
    var viewing: String? = null

    fun start() {
        scope.launch { E2E.register(api) }
        // Registration runs on every call, even when already started or signed out.
        if (started) return
        if (!session.signedIn) return
        started = true
        refresh()
        connect()
    }

    fun stop() {
        started = false
        runCatching { ws?.close(1000, "bye") }
        ws = null
        // This drops a pending reconnect and the keepalive, so neither fires after stop.
        main.removeCallbacksAndMessages(null)
        _chats.value = emptyList()
        threads.clear()
        _online.value = false
    }

    // Pull the chat list.
    fun refresh() = scope.launch {
        runCatching {
            val r = api.get("/api/chats")
            val arr = r.optJSONArray("chats")
            // A missing array gives an empty list; entries that are not objects are skipped.
            val list = if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            list.forEach { E2E.openLast(it) }        // decrypt previews locally
            store.saveChats(list)
            _chats.value = list.map { Chat.from(it) }
        }
    }

    // A chat changed (new message, read, reaction, fresh connection). Don't replace the whole list —
    // put THIS one at the top. Nothing else moves, nothing flickers.
    fun upsert(o: JSONObject) {
        E2E.openLast(o)                              // decrypt the preview before anything else runs
        val chat = Chat.from(o)
        // update() keeps a concurrent change (markRead on an IO thread) from being overwritten.
        _chats.update { l -> (l.filter { it.id != chat.id } + chat).sortedByDescending { it.at } }
        store.saveChats(_chats.value.map { it.raw })
    }

    /**
     * Chats flagged as requests never add to the total.
     */
    val unread: Int get() = _chats.value.sumOf { if (it.request) 0 else it.unread }

    /** Open a chat: show the cached thread, pull recent history and merge it in, then mark read. */
    fun open(chatId: String) = scope.launch {
        val f = threads.getOrPut(chatId) { MutableStateFlow(store.loadThread(chatId)) }
        runCatching {
            val r = api.get("/api/chats/$chatId")
            r.optJSONObject("chat")?.let { upsert(it) }
            val arr = r.optJSONArray("messages")
            val msgs = (if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) })
                .onEach { E2E.openJson(chatId, it) }
            val ids = msgs.map { it.optString("id") }.toHashSet()
            val newest = msgs.maxOfOrNull { it.optLong("at") } ?: 0L
            // keep anything the server knows nothing about (sent while offline, not yet stored)
            val keep = f.value.filter { it.id !in ids && it.at >= newest }.map { it.raw }
            val merged = (msgs + keep).sortedBy { it.optLong("at") }
            // Replies are resolved against the merged list first, so a quote can point at a
            // message that only arrived in this response.
            merged.forEach { quoted(chatId, it, merged) }
            store.saveThread(chatId, merged)
            f.value = merged.map { Message.from(it) }
        }
        // Runs even when the fetch above failed, since it is outside runCatching.
        markRead(chatId)
    }

    fun markRead(chatId: String) = scope.launch {
        runCatching { api.post("/api/chats/$chatId/read") }
        // Local counts are cleared whether or not the post succeeded.
        _chats.update { l -> l.map { if (it.id == chatId) it.copy(unread = 0, mentions = 0) else it } }
    }

    private fun setThread(chatId: String, msgs: List<Message>) {
        // Threads not yet created by thread() or open() are skipped entirely, including the disk
        // write.
        val f = threads[chatId] ?: return
        f.value = msgs
        store.saveThread(chatId, msgs.map { it.raw })
    }

    // --- reply-to for the open chat -------------------------------------------------------------
    // The message the next send answers. One at a time, per chat.
    val reply = MutableStateFlow<Pair<String, Message>?>(null)

    private fun withReply(chatId: String, body: JSONObject): JSONObject {
        // A reply set for a different chat stays pending; it is cleared only when used by a send
        // to its own chat.
        reply.value?.takeIf { it.first == chatId }?.let { body.put("replyTo", it.second.id); reply.value = null }
        return body
    }

    /** Forward messages to several chats. One network round-trip, the server fans it out. */
    suspend fun forward(chatId: String, ids: List<String>, to: List<String>): Int = try {
        api.post("/api/chats/$chatId/forward",
            json("ids" to JSONArray(ids), "to" to JSONArray(to))).optInt("sent")
    } catch (e: ApiError) {
        // Only the e2e_forward error falls back; any other error propagates. The fallback sends
        // one message per target per message, so 3 targets × 2 messages returns 6.
        if (e.code != "e2e_forward") throw e
        // The server can't forward encrypted messages, so the client re-seals and re-sends their text.
        val mine = threads[chatId]?.value.orEmpty()
            .filter { it.id in ids && it.raw.optInt("_e2e") == 1 && it.media == null && it.text.isNotBlank() }
        var n = 0
        for (target in to) for (m in mine) { sendText(target, m.text); n++ }
        n
    }

    /**
     * "c" plus 24 hex characters from a random UUID, 25 characters in all.
     */
    private fun cid(): String = "c" + UUID.randomUUID().toString().replace("-", "").take(24)

    /**
     * Encrypt [body]'s text and attach it as an e2e block, in place. When sealing isn't possible the
     * body is returned without an e2e block. Once sealed, the media part is reduced to its id.
     */
    private suspend fun sealed(chatId: String, body: JSONObject, meta: JSONObject? = null): JSONObject {
        val me = session.user?.id ?: return body
        // Encrypt only text. Sticker / file / contact / location bodies are sent as they are.
        if (body.has("sticker") || body.has("stickerImg") || body.has("file")
            || body.has("contact") || body.has("loc")) return body
        val e = E2E.sealBody(api, chatId, me, body.optString("text", ""), meta) ?: return body
        body.put("text", "").put("e2e", e)
        // Once sealed, the media object sent keeps only its id.
        body.optJSONObject("media")?.let { body.put("media", json("id" to it.str("id"))) }
        return body
    }

    // Turns a send response into a Message: decrypts it and fills in the reply preview.
    private fun received(chatId: String, r: JSONObject): Message =
        Message.from(quoted(chatId, E2E.openJson(chatId, r.getJSONObject("message"))))

    private fun quoted(chatId: String, o: JSONObject, known: List<JSONObject>? = null): JSONObject {
        val re = o.optJSONObject("reply")?.takeIf { it.str("kind") == "e2e" } ?: return o
        // Find what it answers using ONLY what this device already holds: the given list first,
        // then the thread in memory.
        val src = known?.firstOrNull { it.str("id") == re.str("id") }
            ?: threads[chatId]?.value?.firstOrNull { it.id == re.str("id") }?.raw
        // Only text we decrypted goes into the preview; anything else is a lock.
        re.put("text", if (src != null && src.optInt("_e2e") == 1) src.str("text").take(140) else "🔒")
        re.put("kind", src?.optJSONObject("media")?.str("kind") ?: "")
        return o
    }

    suspend fun sendText(chatId: String, text: String): Message {
        val out = withReply(chatId, sealed(chatId, json("text" to text, "cid" to cid())))
        val r = api.post("/api/chats/$chatId/messages", out)
        val m = received(chatId, r)
        addMsg(chatId, m)
        return m
    }

    // A message that is not text — a sticker, a file, a contact, or text AND media together. The
    // caller hands a complete body; we seal, attach the reply, send. [cid] lets the caller pair a
    // placeholder it inserted with the final message.
    suspend fun sendExtra(chatId: String, body: JSONObject, cid: String? = null): Message {
        if (!body.has("cid")) body.put("cid", cid ?: cid())
        val out = withReply(chatId, sealed(chatId, body))
        val r = api.post("/api/chats/$chatId/messages", out)
        val m = received(chatId, r)
        addMsg(chatId, m)
        return m
    }

    // Send media that was already uploaded.
    // [text] is the caption: it travels inside the SAME sealed envelope as the media.
    suspend fun sendMedia(chatId: String, text: String, media: JSONObject,
                          cid: String? = null, meta: JSONObject? = null): Message {
        val body = json("text" to text, "media" to media, "cid" to (cid ?: cid()))
        // With [meta] to seal, no envelope means it could not be protected: refuse BEFORE touching
        // the network.
        val sealed = sealed(chatId, body, meta)
        // When [meta] is given, a body without an e2e block throws before anything is posted.
        if (meta != null && !sealed.has("e2e")) throw ApiError("e2e_unavailable")
        val out = withReply(chatId, sealed)
        val r = api.post("/api/chats/$chatId/messages", out)
        val m = received(chatId, r)
            // appears in the thread at once
            addMsg(chatId, m)
            return m
    }

    private fun addMsg(chatId: String, m: Message) {
        val f = threads[chatId] ?: return
        // The same message can arrive both as the send response and as a socket "msg" event; the
        // id check keeps one copy. Threads never opened are not touched.
        if (f.value.none { it.id == m.id }) setThread(chatId, f.value + m)
    }

    suspend fun edit(chatId: String, msgId: String, text: String) {
        // An encrypted message is edited ENCRYPTED, so the edit is never stored in the clear.
        val cached = threads[chatId]?.value?.firstOrNull { it.id == msgId }
        val me = session.user?.id ?: ""
        // A message not in memory, or not encrypted, is edited as plain text.
        val body = if (cached == null || cached.raw.optInt("_e2e") != 1) json("text" to text)
                   else json("e2e" to (E2E.sealBody(api, chatId, me, text, null)
                        ?: throw ApiError("e2e_unavailable")))
        api.post("/api/chats/$chatId/messages/$msgId/edit", body)
        threads[chatId]?.let { f ->
            setThread(chatId, f.value.map {
                if (it.id != msgId) it
                else it.raw.put("text", text).let { o -> it.copy(text = text, edited = System.currentTimeMillis(), raw = o) }
            })
        }
    }

    suspend fun delete(chatId: String, msgId: String, forAll: Boolean) {
        api.post("/api/chats/$chatId/messages/$msgId/delete", json("all" to forAll))
        threads[chatId]?.let { setThread(chatId, it.value.filter { m -> m.id != msgId }) }
    }

    suspend fun pin(chatId: String, msgId: String) {
        val r = api.post("/api/chats/$chatId/pin", json("msgId" to msgId))
        r.optJSONObject("chat")?.let { upsert(it) }
    }

    suspend fun react(chatId: String, msgId: String, emoji: String) {
        api.post("/api/chats/$chatId/messages/$msgId/react", json("e" to emoji))
    }

    // --- socket ----------------------------------------------------------------------------------
    private fun send(o: JSONObject) { runCatching { ws?.send(o.toString()) } }

    // send a raw frame — fire-and-forget on the socket
    fun sendRaw(o: JSONObject) = send(o)

    private fun connect() {
        if (!started || ws != null) return
        // The HTTPS base becomes a WSS URL for the socket.
        val base = Hosts.ws(Hosts.chat)
        val req = Request.Builder().url("$base/ws").build()
        ws = api.http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(w: WebSocket, response: Response) {
                retry = 0
                _online.value = true
                // the away state is reported together with the subscription
                w.send(json("t" to "sub", "token" to session.token, "away" to !foreground).toString())
                if (foreground) w.send(json("t" to "here", "away" to false).toString())
                // The keepalive loop stops once ws is null, and lost() also removes it.
                main.post(beat)
            }
            override fun onMessage(w: WebSocket, text: String) {
                runCatching { JSONObject(text) }.getOrNull()?.let { handle(it) }
            }
            override fun onClosed(w: WebSocket, code: Int, reason: String) = lost(w)
            override fun onFailure(w: WebSocket, t: Throwable, response: Response?) = lost(w)
        })
    }

    private val beat = object : Runnable {
        override fun run() {
            if (ws == null) return
            // The loop keeps running in the background but sends nothing until foreground again.
            if (foreground) send(json("t" to "here")) // keepalive
            main.postDelayed(this, 20_000L)
        }
    }

    private fun lost(w: WebSocket) {
        // Callbacks from a socket that has already been replaced are ignored, so a late close of
        // the old socket cannot null out or mark offline the new one.
        if (ws !== w) return
        ws = null
        _online.value = false
        main.removeCallbacks(beat)
        if (!started) return
        // Delay doubles per attempt: retry 0→1s, 1→2s, 2→4s, 3→8s, 4 and up→16s, capped to 15s.
        // retry is reset to 0 in onOpen.
        val backoff = minOf(15_000L, 1000L shl minOf(retry++, 4))
        // In the background every reconnect waits at least 15s, whatever the attempt count.
        main.postDelayed({ connect() }, if (foreground) backoff else maxOf(backoff, 15_000L))
    }

    private fun handle(m: JSONObject) {
        when (m.str("t")) {
            "device" -> main.post { Toast.makeText(ctx, "🔐 " + T("dv_title") + ": " + m.str("name"), Toast.LENGTH_LONG).show() }
            "presence" -> _presence.value = _presence.value + (m.str("uid") to (m.bool("online") to m.long("lastSeen")))
            "chat" -> onChat(m)
            "ring" -> {
                // The ring is acknowledged at once from the socket thread; the UI work is posted
                // to the main thread.
                send(json("t" to "ringack", "debateId" to m.str("debateId")))
                // for a group, prefer the name from our own chat row
                val chat = _chats.value.firstOrNull { it.id == m.str("chatId") }
                main.post {
                    // A non-empty server title wins, then the group name from our own chat row,
                    // then the sender.
                    val title = m.str("title").ifEmpty { if (chat?.isGroup == true) chat.name else m.str("from") }
                    Call.incoming(ctx, m.str("debateId"), m.str("code"), m.str("chatId"),
                                  title, abs(m.str("fromAvatar")), m.bool("video"))
                }
            }
            "ringing"    -> main.post { Call.ringingThere(m.str("debateId")) }
            "ringstop"   -> main.post { Call.answeredElsewhere(m.str("debateId")) }
            "kicked"     -> main.post { api.kickedOut() }
        }
        // Every frame is re-emitted, including ones handled above. If 64 frames are waiting for
        // slow collectors, tryEmit returns false and the frame is lost for them.
        _events.tryEmit(m)
    }

    /** A chat-level event. */
    private fun onChat(m: JSONObject) {
        val kind = m.str("kind")
        // A "gone" event carries no chat object, so it is handled before the chat lookup.
        if (kind == "gone") {
            _chats.update { l -> l.filter { it.id != m.str("chatId") } }
            store.saveChats(_chats.value.map { it.raw })
            return
        }
        val ch = m.optJSONObject("chat") ?: return
        val chatId = ch.str("id")
        // The row is moved to the top even when the chat's thread is not loaded here.
        upsert(ch)
        when (kind) {
            "msg" -> {
                val msg = m.optJSONObject("msg") ?: return
                val built = Message.from(quoted(chatId, E2E.openJson(chatId, msg)))
                addMsg(chatId, built)
                // delivered the moment it arrives; read if the chat is open on screen
                if (built.from != session.user?.id) {
                    send(json("t" to "dlv", "chatId" to chatId))
                    if (viewing == chatId && foreground) markRead(chatId)
                }
            }
            "edit" -> threads[chatId]?.let { f ->
                val mid = m.str("msgId"); val edited = m.long("edited")
                val enc = m.optJSONObject("e2e")
                // The edit's envelope is wrapped with its sender in a fresh object so it opens
                // like a normal message; if that yields no text the plain "text" field is used.
                val plain = if (enc != null) E2E.openJson(chatId, JSONObject().put("e2e", enc).put("from", m.str("from"))).strOrNull("text") ?: m.str("text") else m.str("text")
                setThread(chatId, f.value.map {
                    if (it.id != mid) it
                    else it.raw.put("text", plain).put("edited", edited).let { o -> it.copy(text = plain, edited = edited, raw = o) }
                })
            }
            "react" -> threads[chatId]?.let { f ->
                val mid = m.str("msgId"); val reacts = m.optJSONObject("reacts") ?: JSONObject()
                setThread(chatId, f.value.map {
                    // The reaction map is replaced as a whole, not merged.
                    if (it.id != mid) it else Message.from(it.raw.put("reacts", reacts))
                })
            }
            "del" -> threads[chatId]?.let { f ->
                val mid = m.str("msgId")
                setThread(chatId, f.value.filter { it.id != mid })
            }
            "callend" -> {
                // the debate record closed somewhere — if it's the one on screen here, leave it too
                m.optJSONObject("call")?.str("id")?.let { main.post { Call.endedRemotely(it) } }
                threads[chatId]?.let { f ->
                val mid = m.str("msgId"); val call = m.optJSONObject("call") ?: return@let
                setThread(chatId, f.value.map { // swap the record into its call message
                    if (it.id != mid) it else Message.from(it.raw.put("call", call))
                })
            } }
        }
    }
}
