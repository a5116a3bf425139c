// Stand-in for the Mireto app's backend: the call-signalling relay at /call.
// In:  {t:"join",debateId,token,invite,name,device,resume?}   enter the call's room (chat member, or invite = call/meeting code)
//      {t:X,to:peerId,…}   relayed to that peer as {t:X,from:myId,…}   (e.g. {t:"sdp",to,sdp} {t:"ice",to,c} {t:"sig",to,…})
//      {t:X,…} without to  relayed to every other peer in the room as {t:X,from,…}
//      {t:"leave"}
// Out: {t:"peers",id,resume,peers:[{id,name,uid}]}  reply to join (resume = id to send as `resume` after a reconnect)
//      {t:"join",id,name,uid}  {t:"left",id}  {t:"end",debateId}  {t:"error",error}
package com.mireto.stub

import org.json.JSONObject

/** Takes [p] out of its room; the others hear `left`; an emptied room (or a side [ending] a 1:1 call) ends the call. */
fun Running.leavePeer(p: Peer, ending: Boolean) {
    if (st.peers.remove(p.ws.sessionId()) == null) return
    val rest = st.peers.values.filter { it.room == p.room }
    rest.forEach { st.sendWs(it.ws, j("t" to "left", "id" to p.id)) }
    val d = st.debates[p.room] ?: return
    if (rest.isEmpty() || (ending && st.chats[d.chatId]?.group == false)) st.endCall(d)
}

private fun Running.join(k: io.javalin.websocket.WsContext, m: JSONObject) {
    val s = st.sessions[m.s("token")]; val u = s?.let { st.users[it.uid] }
    val room = m.s("debateId"); val d = st.debates[room]; val mt = st.meetings.firstOrNull { it.s("id") == room }
    val ok = u != null && when {
        d != null -> !d.ended && (u.id in (st.chats[d.chatId]?.members ?: emptyList<String>()) || m.s("invite") == d.code)
        mt != null -> mt.s("uid") == u.id || mt.optBoolean("public") || m.s("invite") == mt.s("code")
        else -> false
    }
    if (!ok) { st.sendWs(k, j("t" to "error", "error" to if (u == null) "unauthorized" else "forbidden")); runCatching { k.closeSession() }; return }
    val old = st.peers.values.firstOrNull { it.room == room && it.id == m.s("resume") && it.uid == u!!.id }
    old?.let { st.peers.remove(it.ws.sessionId()); runCatching { it.ws.closeSession() } }
    val rid = m.s("resume").takeIf { r -> r.isNotEmpty() && st.peers.values.none { it.room == room && it.id == r } }
    val p = Peer(k, rid ?: st.id("p"), u!!.id, m.s("name").ifEmpty { u.name }, room)
    val others = st.peers.values.filter { it.room == room }
    st.peers[k.sessionId()] = p
    st.sendWs(k, j("t" to "peers", "id" to p.id, "resume" to p.id, "peers" to arr(others.map { j("id" to it.id, "name" to it.name, "uid" to it.uid) })))
    if (old == null) others.forEach { st.sendWs(it.ws, j("t" to "join", "id" to p.id, "name" to p.name, "uid" to p.uid)) }
    if (d != null) {
        d.ever += u.id
        if (u.id != d.caller) { if (d.start == 0L) d.start = now(); st.toUser(u.id, j("t" to "ringstop", "debateId" to d.id)) }
    }
}

fun Running.callSocket() = app.ws("/call") { ws ->
    ws.onMessage { c ->
        val m = runCatching { JSONObject(c.message()) }.getOrNull() ?: return@onMessage
        synchronized(st) {
            val me = st.peers[c.sessionId()]
            when {
                m.s("t") == "join" -> if (me == null) join(c, m)
                me == null -> {}
                m.s("t") == "leave" -> leavePeer(me, true)
                else -> {
                    val to = m.s("to"); m.remove("to"); m.put("from", me.id)
                    st.peers.values.filter { it.room == me.room && it !== me && (to.isEmpty() || it.id == to) }.forEach { st.sendWs(it.ws, m) }
                }
            }
        }
    }
    ws.onClose { c -> synchronized(st) { st.peers[c.sessionId()]?.let { leavePeer(it, false) } } }
}

/** Rings more people into a running call (app: Call.add); they join the relay with the call's code. */
fun Running.callInvite() = post("/api/calls/invite") {
    val d = st.debates[body.s("debateId")]?.takeIf { !it.ended } ?: nf(); val c = st.chats[d.chatId]
    val ring = j("debateId" to d.id, "code" to d.code, "chatId" to d.chatId, "title" to (if (c?.group == true) c.name else ""),
        "from" to u.name, "fromAvatar" to u.avatar, "video" to d.video)
    body.optJSONArray("ids").strs().forEach { uid ->
        st.toUser(uid, ring.copy().put("t", "ring"))
        st.push(uid, ring.copy().put("type", "call").put("caller", u.name).put("avatar", u.avatar).put("uid", uid).put("video", d.video.toString()))
    }
}
