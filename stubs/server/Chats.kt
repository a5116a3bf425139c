// Stand-in for the Mireto app's backend: chats, messages, media bytes and calls.
package com.mireto.stub

import java.net.URLDecoder
import javax.imageio.ImageIO
import org.json.JSONObject

private fun State.blockedBetween(c: Chat, me: User) = !c.group && (c.members - me.id).any { o ->
    o in me.blocked || users[o]?.blocked?.contains(me.id) == true
}

private fun Req.msg(c: Chat): JSONObject = c.msgs.firstOrNull { it.s("id") == p("mid") } ?: nf()

/** The message body the client sent, made into a stored message (e2e envelopes are kept untouched). */
private fun State.build(c: Chat, b: JSONObject, me: User): JSONObject {
    val m = j("id" to id("m"), "cid" to b.opt("cid"), "from" to me.id, "fromName" to me.name, "text" to b.s("text"),
        "at" to now(), "edited" to 0, "reacts" to JSONObject(), "e2e" to b.opt("e2e"))
    b.optJSONObject("media")?.let { md ->
        val bl = blobs[md.s("id")]?.takeIf { it.chatId == c.id } ?: throw Fail(400, "media_unknown")
        m.put("media", bl.info.copy().also { i -> md.keys().forEach { k -> i.put(k, md.get(k)) } })
    }
    for (k in listOf("file", "sticker", "stickerImg", "loc", "fwd")) if (b.has(k)) m.put(k, b.get(k))
    if (b.has("contact")) m.put("contact", need(b.s("contact")).let { j("id" to it.id, "pid" to it.pid, "name" to it.name, "avatar" to it.avatar) })
    b.s("replyTo").takeIf { it.isNotEmpty() }?.let { r -> c.msgs.firstOrNull { it.s("id") == r }?.let { m.put("reply", quote(it)) } }
    if (m.s("text").isEmpty() && listOf("e2e", "media", "file", "sticker", "stickerImg", "loc", "contact").none { m.has(it) }) throw Fail(400, "empty")
    return m
}

/** Ends a call: its chat message becomes the record, everyone hears `callend`/`ringstop`, relay peers get `{t:"end"}`. */
fun State.endCall(d: Debate) {
    if (d.ended) return
    d.ended = true; d.end = now()
    val c = chats[d.chatId] ?: return
    val call = j("id" to d.id, "video" to d.video, "ended" to true, "missed" to (d.ever - d.caller).isEmpty(),
        "dur" to d.dur(), "at" to d.at, "from" to d.caller)
    c.msgs.firstOrNull { it.s("id") == d.msgId }?.put("call", call)
    chatEvent(c, "callend", j("msgId" to d.msgId, "call" to call))
    c.members.forEach { toUser(it, j("t" to "ringstop", "debateId" to d.id)); if (it != d.caller) push(it, j("type" to "callend", "debateId" to d.id)) }
    peers.values.filter { it.room == d.id }.forEach { sendWs(it.ws, j("t" to "end", "debateId" to d.id)) }
}

fun Running.chatRoutes() {
    get("/api/chats") {
        j("chats" to arr(st.chats.values.filter { u.id in it.members && u.id !in it.hidden }.sortedByDescending { it.at }.map { st.chatView(it, u.id) }))
    }
    post("/api/chats") {
        val me = u
        val others = body.optJSONArray("members").strs().map { st.need(it).id }.distinct() - me.id
        if (others.isEmpty()) throw Fail(400, "members_required")
        val group = others.size > 1 || body.s("name").isNotBlank()
        val c = if (!group) st.chats.values.firstOrNull { !it.group && it.members.toSet() == setOf(me.id, others[0]) }?.also { it.hidden -= me.id }
            ?: Chat(st.id("c"), false, "", mutableListOf(me.id, others[0])).also {
                if (me.id !in st.users[others[0]]!!.contacts) it.request += others[0]
                st.chats[it.id] = it
            }
        else Chat(st.id("c"), true, body.s("name").trim().ifEmpty { "Group" }, (listOf(me.id) + others).toMutableList()).also {
            it.admins += me.id; st.chats[it.id] = it; st.chatEvent(it, "new")
        }
        j("chat" to st.chatView(c, me.id))
    }
    get("/api/chats/{id}") {
        val c = chat()
        j("chat" to st.chatView(c, u.id), "messages" to arr(st.visible(c, u.id).takeLast(300)))
    }
    del("/api/chats/{id}") {
        val c = chat()
        if (c.group) { c.members -= u.id; c.admins -= u.id; st.chatEvent(c, "members") } else c.hidden += u.id
        st.toUser(u.id, j("t" to "chat", "kind" to "gone", "chatId" to c.id))
    }
    post("/api/chats/{id}/read") {
        val c = chat()
        c.unread[u.id] = 0; c.mentions[u.id] = 0; c.seen[u.id] = now(); c.dlv[u.id] = now()
        st.chatEvent(c, "seen"); cv(c)
    }
    post("/api/chats/{id}/messages") {
        val c = chat()
        if (st.blockedBetween(c, u)) throw Fail(403, "blocked")
        val m = st.build(c, body, u)
        st.post(c, m, u); j("message" to m)
    }
    post("/api/chats/{id}/messages/{mid}/edit") {
        val c = chat(); val m = msg(c)
        if (m.s("from") != u.id) no()
        if (body.has("e2e")) m.put("e2e", body.get("e2e")).put("text", "") else { m.put("text", body.s("text")); m.remove("e2e") }
        m.put("edited", now())
        st.chatEvent(c, "edit", j("msgId" to m.s("id"), "edited" to m.optLong("edited"), "text" to m.s("text"), "from" to u.id, "e2e" to m.opt("e2e")))
        j("message" to m)
    }
    post("/api/chats/{id}/messages/{mid}/delete") {
        val c = chat(); val m = msg(c)
        if (body.optBoolean("all")) {
            if (m.s("from") != u.id && u.id !in c.admins) no()
            c.msgs.remove(m); if (c.pin == m.s("id")) c.pin = ""
            st.chatEvent(c, "del", j("msgId" to m.s("id")))
        } else c.mine.getOrPut(m.s("id")) { mutableSetOf() } += u.id
    }
    post("/api/chats/{id}/messages/{mid}/react") {
        val c = chat(); val m = msg(c); val e = body.s("e")
        val r = m.optJSONObject("reacts") ?: JSONObject().also { m.put("reacts", it) }
        val had = r.optJSONArray(e).strs().contains(u.id)
        r.keys().asSequence().toList().forEach { k -> val l = r.optJSONArray(k).strs() - u.id; if (l.isEmpty()) r.remove(k) else r.put(k, arr(l)) }
        if (!had && e.isNotEmpty()) r.put(e, arr(r.optJSONArray(e).strs() + u.id))
        st.chatEvent(c, "react", j("msgId" to m.s("id"), "reacts" to r))
        j("reacts" to r)
    }
    post("/api/chats/{id}/pin") {
        val c = chat()
        val id = body.s("msgId")
        if (id.isNotEmpty() && c.msgs.none { it.s("id") == id }) nf()
        c.pin = id
        st.chatEvent(c, "pin"); cv(c)
    }
    post("/api/chats/{id}/forward") {
        val c = chat(); val ids = body.optJSONArray("ids").strs()
        val src = c.msgs.filter { it.s("id") in ids }
        if (src.any { it.has("e2e") }) throw Fail(409, "e2e_forward")
        var n = 0
        for (t in body.optJSONArray("to").strs()) {
            val tc = st.chat(t, u.id)
            if (st.blockedBetween(tc, u)) continue
            for (m in src) {
                val o = j("text" to m.s("text"), "fwd" to true)
                for (k in listOf("file", "sticker", "stickerImg", "loc", "contact")) if (m.has(k)) o.put(k, m.get(k))
                val out = st.build(tc, o, u)
                m.optJSONObject("media")?.let { md ->   // the bytes are copied into the target chat
                    val b = st.blobs[md.s("id")]!!; val nb = Blob(st.id("f"), tc.id, b.bytes, b.type, md.copy())
                    nb.info.put("id", nb.id); st.blobs[nb.id] = nb; out.put("media", nb.info.copy())
                }
                st.post(tc, out, u); n++
            }
        }
        j("sent" to n)
    }

    // media: raw body up, short-lived URL down
    post("/api/chats/{id}/media") {
        val c = chat(); val kind = q("kind"); val sealed = q("sealed") == "1"
        val bytes = ctx.bodyAsBytes(); val type = ctx.contentType() ?: "application/octet-stream"
        if (kind !in listOf("image", "video", "voice", "file")) throw Fail(400, "bad_file_type")
        if (!sealed && ((kind == "image" && !type.startsWith("image/")) || (kind == "video" && !type.startsWith("video/")))) throw Fail(400, "bad_file_type")
        if (bytes.size > 200_000_000) throw Fail(413, "file_too_large")
        val id = st.id("f")
        val info = if (sealed) j("id" to id, "sealed" to true, "size" to bytes.size) else j("id" to id, "kind" to kind,
            "name" to URLDecoder.decode(ctx.header("X-Filename") ?: kind, "UTF-8"), "type" to type, "size" to bytes.size,
            "dur" to q("dur").toDoubleOrNull())
        if (!sealed && kind == "image") runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull()?.let { info.put("w", it.width).put("h", it.height) }
        st.blobs[id] = Blob(id, c.id, bytes, if (sealed) "application/octet-stream" else type, info)
        j("media" to info)
    }
    get("/api/chats/{id}/media/{mid}/url") {
        val c = chat()
        st.blobs[p("mid")]?.takeIf { it.chatId == c.id } ?: nf()
        val t = st.token(); st.links[t] = p("mid") to now() + 300_000L
        j("url" to "/api/dl/$t", "exp" to st.links[t]!!.second)
    }
    get("/api/dl/{t}", true) {
        val (mid, exp) = st.links[p("t")] ?: nf()
        if (now() > exp) throw Fail(410, "media_expired")
        val b = st.blobs[mid] ?: throw Fail(410, "media_expired")
        ctx.contentType(b.type).result(b.bytes)
    }
    get("/files/{id}", true) { val b = st.blobs[p("id")]?.takeIf { it.chatId == "" } ?: nf(); ctx.contentType(b.type).result(b.bytes) }

    // calls
    post("/api/chats/{id}/call") {
        val c = chat(); val me = u
        if (st.blockedBetween(c, me)) throw Fail(403, "blocked")
        st.debates.values.firstOrNull { it.chatId == c.id && !it.ended }?.let { return@post j("debateId" to it.id, "code" to it.code, "msgId" to it.msgId) }
        val video = body.optBoolean("video")
        val m = j("id" to st.id("m"), "from" to me.id, "fromName" to me.name, "text" to "", "at" to now(), "edited" to 0, "reacts" to JSONObject())
        val d = Debate(st.id("d"), st.digits(6), c.id, me.id, video, m.s("id")).also { st.debates[it.id] = it }
        m.put("call", j("id" to d.id, "video" to video, "ended" to false, "missed" to false, "at" to d.at, "from" to me.id))
        st.post(c, m, me)
        for (uid in c.members - me.id) {
            val ring = j("debateId" to d.id, "code" to d.code, "chatId" to c.id, "title" to (if (c.group) c.name else ""),
                "from" to me.name, "fromAvatar" to me.avatar, "video" to video)
            st.toUser(uid, ring.copy().put("t", "ring"))
            st.push(uid, ring.put("type", "call").put("caller", me.name).put("avatar", me.avatar).put("uid", uid).put("video", video.toString()))
        }
        j("debateId" to d.id, "code" to d.code, "msgId" to m.s("id"))
    }
    post("/api/calls/decline") {
        val d = st.debates[body.s("debateId")] ?: nf(); val c = st.chats[d.chatId]
        d.declined += u.id; st.toUser(u.id, j("t" to "ringstop", "debateId" to d.id))
        if (c != null && d.ever.none { it != d.caller } && (c.members - d.caller).all { it in d.declined }) st.endCall(d)
    }
    post("/api/calls/hangup") {
        val d = st.debates[body.s("debateId")] ?: nf()
        st.peers.values.filter { it.room == d.id && it.uid == u.id }.toList().forEach { leavePeer(it, true) }
        if (st.chats[d.chatId]?.group == false || (u.id == d.caller && d.ever.none { it != d.caller }) || st.peers.values.none { it.room == d.id }) st.endCall(d)
    }
    for (p in listOf("/api/call-ringing", "/api/push-dlv")) post(p) {
        st.debates[body.s("debateId")]?.let { st.toUser(it.caller, j("t" to "ringing", "debateId" to it.id)) }
        st.chats[body.s("chatId")]?.takeIf { u.id in it.members }?.let { it.dlv[u.id] = now(); st.chatEvent(it, "dlv") }
    }
    get("/api/me/calls") {
        val me = u
        j("calls" to arr(st.debates.values.reversed().mapNotNull { d ->
            val c = st.chats[d.chatId]?.takeIf { me.id in it.members } ?: return@mapNotNull null
            val v = st.chatView(c, me.id)
            j("id" to d.id, "chatId" to c.id, "name" to v.s("name"), "at" to d.at, "video" to d.video, "fromMe" to (d.caller == me.id),
                "missed" to (d.ended && d.caller != me.id && me.id !in d.ever), "from" to st.users[d.caller]?.name, "group" to c.group,
                "ended" to d.ended, "dur" to d.dur(),
                "people" to arr((c.members - me.id).mapNotNull { st.users[it] }.map {
                    j("id" to it.id, "name" to it.name, "avatar" to it.avatar, "saved" to (it.id in me.contacts))
                }))
        }.take(100)))
    }
}
