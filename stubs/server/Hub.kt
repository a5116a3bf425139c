// Stand-in for the Mireto app's backend: the chat websocket at /ws.
// In:  {t:"sub",token,away} {t:"here",away?} {t:"away",v} {t:"ringack",debateId} {t:"dlv",chatId}
//      {t:"ft",to,chatId,toSid?,data}
// Out: {t:"device",name} {t:"presence",uid,online,lastSeen} {t:"chat",kind,chatId,chat,…} (kind msg/edit/react/del/
//      callend/gone/seen/dlv/pin/new/members) {t:"ring",…} {t:"ringing",debateId} {t:"ringstop",debateId} {t:"kicked"}
//      {t:"ft",from,fromSid,chatId,data} {t:"story",uid}
package com.mireto.stub

import org.json.JSONObject

private fun State.hubIn(k: Sock, m: JSONObject) {
    if (m.s("t") == "sub") {
        val s = sessions[m.s("token")]
        if (s == null) { if (m.s("token") in kicked) sendWs(k.ws, j("t" to "kicked")); runCatching { k.ws.closeSession() }; return }
        k.uid = s.uid; k.sid = s.sid; k.away = m.optBoolean("away"); presence(k.uid); return
    }
    if (k.uid.isEmpty()) return
    when (m.s("t")) {
        "here" -> { k.away = m.optBoolean("away", false); users[k.uid]?.lastSeen = now(); presence(k.uid) }
        "away" -> { k.away = m.optBoolean("v"); presence(k.uid) }
        "ringack" -> debates[m.s("debateId")]?.takeIf { !it.ended }?.let { toUser(it.caller, j("t" to "ringing", "debateId" to it.id)) }
        "dlv" -> chats[m.s("chatId")]?.takeIf { k.uid in it.members }?.let { it.dlv[k.uid] = now(); chatEvent(it, "dlv") }
        "ft" -> chats[m.s("chatId")]?.takeIf { k.uid in it.members && m.s("to") in it.members }?.let {
            toUser(m.s("to"), j("t" to "ft", "from" to k.uid, "fromSid" to k.sid, "chatId" to it.id, "data" to m.opt("data")),
                m.s("toSid").ifEmpty { null })
        }
    }
}

fun Running.hubSocket() = app.ws("/ws") { ws ->
    ws.onConnect { c -> synchronized(st) { st.socks[c.sessionId()] = Sock(c) } }
    ws.onMessage { c ->
        val m = runCatching { JSONObject(c.message()) }.getOrNull() ?: return@onMessage
        synchronized(st) { st.socks[c.sessionId()]?.let { st.hubIn(it, m) } }
    }
    ws.onClose { c -> synchronized(st) { st.socks.remove(c.sessionId())?.let { if (it.uid.isNotEmpty()) st.presence(it.uid) } } }
}
