// Stand-in for the Mireto app's backend: its in-memory state and shared helpers.
package com.mireto.stub

import io.javalin.websocket.WsContext
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

class User(val id: String, val pid: String, var email: String, var name: String, var pw: String) {
    var verified = false; var admin = false; var suspended = false
    var avatar = ""; var bio = ""; var calTok = ""; var lastSeen = 0L
    val blocked = linkedSetOf<String>(); val favs = linkedSetOf<String>()
    val contacts = linkedMapOf<String, String>()       // uid -> name given by this user
    val push = linkedMapOf<String, JSONObject>()        // device -> {token, platform, fs}
}
class Sess(val sid: String, val token: String, val uid: String, val device: String, val agent: String) { val at = now(); var lastAt = at }
class Chat(val id: String, val group: Boolean, var name: String, val members: MutableList<String>) {
    var avatar = ""; var at = now(); var pin = ""
    val admins = mutableSetOf<String>(); val msgs = mutableListOf<JSONObject>()
    val unread = mutableMapOf<String, Int>(); val mentions = mutableMapOf<String, Int>()
    val dlv = mutableMapOf<String, Long>(); val seen = mutableMapOf<String, Long>()
    val hidden = mutableSetOf<String>(); val request = mutableSetOf<String>()
    val mine = mutableMapOf<String, MutableSet<String>>()   // msgId -> uids that deleted it for themselves
}
/** Uploaded bytes; [chatId] "" = public file (avatar, story, meetup photo) under /files/{id}. */
class Blob(val id: String, val chatId: String, val bytes: ByteArray, val type: String, val info: JSONObject)
class Debate(val id: String, val code: String, val chatId: String, val caller: String, val video: Boolean, val msgId: String) {
    val at = now(); var start = 0L; var end = 0L; var ended = false
    fun dur() = if (start > 0) ((if (end > 0) end else now()) - start) / 1000 else 0L
    val ever = mutableSetOf<String>(); val declined = mutableSetOf<String>()
}
class Story(val id: String, val uid: String, val o: JSONObject) { val seen = mutableSetOf<String>() }
/** A chat-hub socket ([uid] empty until `sub`). */
class Sock(val ws: WsContext) { var uid = ""; var sid = ""; var away = false }
/** A call-relay socket. */
class Peer(val ws: WsContext, val id: String, val uid: String, val name: String, val room: String)

class State {
    private val rnd = SecureRandom()
    private var n = 0
    fun id(p: String) = p + (++n).toString(36) + rnd.nextInt(1296).toString(36)
    fun token(): String = ByteArray(20).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    fun digits(k: Int) = (1..k).map { rnd.nextInt(10) }.joinToString("")
    fun hash(pw: String): String = MessageDigest.getInstance("SHA-256").digest("mz:$pw".toByteArray()).joinToString("") { "%02x".format(it) }

    val users = linkedMapOf<String, User>(); val sessions = hashMapOf<String, Sess>(); val kicked = hashSetOf<String>()
    val codes = hashMapOf<String, Pair<String, Long>>(); val mails = mutableListOf<JSONObject>(); val cooldown = hashMapOf<String, Long>()
    val chats = linkedMapOf<String, Chat>(); val blobs = hashMapOf<String, Blob>(); val links = hashMapOf<String, Pair<String, Long>>()
    val debates = linkedMapOf<String, Debate>(); val stories = mutableListOf<Story>()
    val meetups = mutableListOf<JSONObject>(); val meetings = mutableListOf<JSONObject>(); val events = mutableListOf<JSONObject>()
    val reports = mutableListOf<JSONObject>(); val tickets = mutableListOf<JSONObject>(); val jobs = mutableListOf<JSONObject>()
    val keys = linkedMapOf<String, JSONObject>()     // "uid/device" -> device key body, kept as sent
    val pushes = mutableListOf<JSONObject>()
    val socks = linkedMapOf<String, Sock>(); val peers = linkedMapOf<String, Peer>(); val online = hashMapOf<String, Boolean>()
    var minVersion = 0L; var loginCode = false; val admins = hashSetOf<String>()
    val iceSecret = token()

    fun byEmail(e: String) = users.values.firstOrNull { it.email == e.trim().lowercase() }
    /** A user by id or by PID (spaces allowed). */
    fun user(idOrPid: String) = users[idOrPid] ?: idOrPid.replace(" ", "").let { p -> users.values.firstOrNull { it.pid == p } }
    fun need(idOrPid: String) = user(idOrPid) ?: nf()
    fun chat(id: String, me: String) = chats[id]?.takeIf { me in it.members } ?: nf()

    // mail
    fun sendCode(email: String, kind: String) {
        val c = digits(6); codes[email] = c to now()
        mails += j("to" to email, "kind" to kind, "code" to c, "at" to now())
        println("[stand-in mail] to=$email code=$c ($kind)")
    }

    // sockets
    fun sendWs(ws: WsContext, o: JSONObject) { runCatching { ws.send(o.toString()) } }
    fun toUser(uid: String, o: JSONObject, sid: String? = null) =
        socks.values.filter { it.uid == uid && (sid == null || it.sid == sid) }.forEach { sendWs(it.ws, o) }
    fun isOnline(uid: String) = socks.values.any { it.uid == uid && !it.away }
    /** Users sharing a chat with [uid]. */
    fun peersOf(uid: String) = chats.values.filter { uid in it.members }.flatMap { it.members }.toSet() - uid
    fun presence(uid: String) {
        val on = isOnline(uid)
        if (online[uid] == on) return
        online[uid] = on
        val u = users[uid] ?: return
        u.lastSeen = now()
        val ev = j("t" to "presence", "uid" to uid, "online" to on, "lastSeen" to u.lastSeen)
        peersOf(uid).forEach { toUser(it, ev) }
    }
    fun kick(s: Sess, notice: Boolean = true) {
        sessions.remove(s.token)
        if (notice) kicked += s.token
        socks.values.filter { it.sid == s.sid }.forEach { if (notice) sendWs(it.ws, j("t" to "kicked")); runCatching { it.ws.closeSession() } }
    }
    fun push(uid: String, data: JSONObject) = users[uid]?.push?.forEach { (d, p) ->
        pushes += j("uid" to uid, "device" to d, "token" to p.s("token"), "data" to data.copy().put("dk", d))
    }

    // views
    fun userView(u: User) = j("id" to u.id, "pid" to u.pid, "name" to u.name, "email" to u.email, "avatar" to u.avatar,
        "bio" to u.bio, "blocked" to arr(u.blocked), "admin" to u.admin, "verified" to u.verified)
    fun member(u: User) = j("id" to u.id, "pid" to u.pid, "name" to u.name, "avatar" to u.avatar, "online" to isOnline(u.id), "lastSeen" to u.lastSeen)
    fun lastOf(m: JSONObject) = j("id" to m.s("id"), "text" to m.s("text"), "at" to m.optLong("at"), "from" to m.s("from"),
        "fromName" to m.s("fromName"), "call" to (if (m.has("call")) true else null),
        "media" to m.optJSONObject("media")?.s("kind")?.ifEmpty { null }, "file" to m.optJSONObject("file")?.s("name"),
        "sticker" to (m.s("sticker").ifEmpty { null } ?: m.s("stickerImg").ifEmpty { null }),
        "loc" to m.opt("loc"), "contact" to m.optJSONObject("contact")?.s("name"), "e2e" to m.opt("e2e"))
    /** Reply quote; a sealed source is only marked kind "e2e" (the client fills the text). */
    fun quote(m: JSONObject) = if (m.has("e2e")) j("id" to m.s("id"), "from" to m.s("from"), "fromName" to m.s("fromName"), "kind" to "e2e")
        else j("id" to m.s("id"), "from" to m.s("from"), "fromName" to m.s("fromName"), "text" to m.s("text").take(140),
            "kind" to (m.optJSONObject("media")?.s("kind") ?: ""))
    fun visible(c: Chat, me: String) = c.msgs.filter { me !in (c.mine[it.s("id")] ?: emptySet<String>()) }
    fun chatView(c: Chat, me: String): JSONObject {
        val others = c.members - me
        val o = if (c.group) null else users[others.firstOrNull() ?: ""]
        return j("id" to c.id, "kind" to (if (c.group) "group" else "dm"), "name" to (if (c.group) c.name else o?.name ?: ""),
            "avatar" to (if (c.group) c.avatar else o?.avatar ?: ""), "peer" to o?.id,
            "members" to arr(c.members.mapNotNull { users[it]?.let(::member) }), "last" to visible(c, me).lastOrNull()?.let(::lastOf),
            "at" to c.at, "unread" to (c.unread[me] ?: 0), "mentions" to (c.mentions[me] ?: 0), "request" to (me in c.request),
            "dlvAt" to (others.minOfOrNull { c.dlv[it] ?: 0L } ?: 0L), "seenAt" to (others.minOfOrNull { c.seen[it] ?: 0L } ?: 0L),
            "amAdmin" to (me in c.admins), "pin" to c.msgs.firstOrNull { it.s("id") == c.pin }?.let { quote(it).put("e2e", it.opt("e2e")) })
    }
    /** `{t:"chat", kind, chatId, chat, …extra}` to every member, each with their own chat view. */
    fun chatEvent(c: Chat, kind: String, extra: JSONObject = JSONObject(), to: Collection<String> = c.members) = to.forEach { uid ->
        val ev = extra.copy().put("t", "chat").put("kind", kind).put("chatId", c.id).put("chat", chatView(c, uid))
        toUser(uid, ev)
    }

    /** Stores [m] in [c] and tells everyone: counts, request state, hub event, push to the offline. */
    fun post(c: Chat, m: JSONObject, from: User) {
        c.msgs += m; c.at = m.optLong("at"); c.hidden.clear(); c.request -= from.id
        c.dlv[from.id] = c.at; c.seen[from.id] = c.at
        for (uid in c.members - from.id) {
            c.unread[uid] = (c.unread[uid] ?: 0) + 1
            if (c.group && users[uid]?.let { m.s("text").contains("@" + it.name) } == true) c.mentions[uid] = (c.mentions[uid] ?: 0) + 1
            if (socks.values.none { it.uid == uid }) push(uid, j("type" to "msg", "chatId" to c.id, "title" to from.name,
                "body" to (if (m.has("e2e")) "🔒" else m.s("text")), "ak" to m.s("id"), "uid" to uid))
        }
        chatEvent(c, "msg", j("msg" to m))
    }
}
