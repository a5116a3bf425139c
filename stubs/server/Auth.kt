// Stand-in for the Mireto app's backend: accounts, e-mail codes, sessions, own profile, push and E2E device keys.
package com.mireto.stub

import org.json.JSONObject

/** New device session for [u]; the user's other sockets get a `device` notice. */
private fun Running.issue(q: Req, u: User): JSONObject {
    val device = q.body.s("device").ifEmpty { "web" }
    val agent = q.ctx.header("User-Agent").orEmpty()
    st.sessions.values.filter { it.uid == u.id && it.device == device }.forEach { st.kick(it, notice = false) }
    val s = Sess(st.id("s"), st.token(), u.id, device, agent)
    st.toUser(u.id, j("t" to "device", "name" to agent.substringAfter("; ", device).substringBefore(";").substringBefore(")")))
    st.sessions[s.token] = s
    return j("token" to s.token, "user" to st.userView(u))
}

private fun Running.register(b: JSONObject): JSONObject {
    val email = b.s("email").trim().lowercase()
    if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail(400, "bad_email")
    if (!b.optBoolean("consent") || !b.optBoolean("age16")) throw Fail(400, "consent_required")
    st.cooldown[email]?.takeIf { it > now() }?.let { throw Fail(403, "email_cooldown", j("days" to ((it - now()) / 86_400_000L + 1))) }
    if (b.s("password").length < 8) throw Fail(400, "weak_password")
    if (b.s("name").isBlank()) throw Fail(400, "name_required")
    val old = st.byEmail(email)
    if (old?.verified == true) throw Fail(409, "email_taken")
    val u = old ?: User(st.id("u"), generateSequence { st.digits(9) }.first { p -> st.users.values.none { it.pid == p } }, email, "", "")
        .also { st.users[it.id] = it }
    u.name = b.s("name").trim(); u.pw = st.hash(b.s("password")); u.admin = email in st.admins
    st.sendCode(email, "verify")
    return j("pending" to true, "email" to email)
}

private fun Running.login(q: Req): JSONObject {
    val u = st.byEmail(q.body.s("email"))?.takeIf { it.pw == st.hash(q.body.s("password")) } ?: throw Fail(401, "bad_login")
    if (u.suspended) throw Fail(403, "suspended")
    if (!u.verified) { st.sendCode(u.email, "verify"); return j("pending" to true, "email" to u.email) }
    if (st.loginCode) { st.sendCode(u.email, "login"); return j("needCode" to true, "email" to u.email) }
    return issue(q, u)
}

/** Checks and uses up the e-mail code; [wrong] is the error code on a miss. */
private fun Running.useCode(b: JSONObject, wrong: String): User {
    val email = b.s("email").trim().lowercase()
    val c = st.codes[email]
    if (c == null || c.first != b.s("code").trim() || now() - c.second > 1_800_000L) throw Fail(400, wrong)
    st.codes.remove(email)
    return st.byEmail(email)?.also { it.verified = true } ?: throw Fail(400, wrong)
}

private fun Running.reset(q: Req): JSONObject {
    if (q.body.s("password").length < 8) throw Fail(400, "weak_password")
    val u = useCode(q.body, "code_wrong")
    u.pw = st.hash(q.body.s("password"))
    return issue(q, u)
}

fun Running.authRoutes() {
    post("/api/register", true) { register(body) }
    post("/api/login", true) { login(this) }
    for (p in listOf("/api/verify", "/api/login/code")) post(p, true) {
        useCode(body, "invalid_code").let { if (it.suspended) throw Fail(403, "suspended") else issue(this, it) }
    }
    post("/api/verify/resend", true) {
        st.byEmail(body.s("email"))?.takeIf { !it.verified }?.let { st.sendCode(it.email, "verify") }
    }
    post("/api/password/forgot", true) { st.byEmail(body.s("email"))?.let { st.sendCode(it.email, "reset") } }
    post("/api/password/reset", true) { reset(this) }
    post("/api/logout") { st.kick(sess!!, notice = false); u.push.remove(sess.device); null }

    get("/api/me") { j("user" to st.userView(u)) }
    post("/api/me/profile") {
        body.s("name").trim().takeIf { it.isNotEmpty() }?.let { u.name = it }
        if (body.has("bio")) u.bio = body.s("bio").take(300)
        if (body.has("avatar")) u.avatar = body.s("avatar")
        j("user" to st.userView(u))
    }
    post("/api/me/avatar") {
        val b = Blob(st.id("f"), "", ctx.bodyAsBytes(), ctx.contentType() ?: "image/jpeg", j())
        st.blobs[b.id] = b; u.avatar = "/files/${b.id}"
        j("user" to st.userView(u))
    }
    post("/api/me/delete") {
        val me = u
        if (me.pw != st.hash(body.s("password"))) throw Fail(403, "bad_password")
        st.sessions.values.filter { it.uid == me.id }.toList().forEach { st.kick(it, notice = false) }
        for (c in st.chats.values.filter { me.id in it.members }.toList()) {
            if (c.group) { c.members -= me.id; c.admins -= me.id; st.chatEvent(c, "members") }
            else { st.chats.remove(c.id); st.chatEvent(c, "gone", to = c.members - me.id) }
        }
        st.stories.removeAll { it.uid == me.id }; st.meetups.removeAll { it.s("uid") == me.id }
        st.keys.keys.removeAll { it.startsWith(me.id + "/") }
        st.users.remove(me.id); st.cooldown[me.email] = now() + 30 * 86_400_000L
    }
    get("/api/me/sessions") {
        j("sessions" to arr(st.sessions.values.filter { it.uid == u.id }.sortedByDescending { it.lastAt }.map {
            j("sid" to it.sid, "device" to it.device, "name" to it.agent.substringAfter("(", it.device).substringBefore(")"),
                "agent" to it.agent, "at" to it.at, "lastAt" to it.lastAt, "current" to (it.sid == sess!!.sid),
                "online" to st.socks.values.any { k -> k.sid == it.sid })
        }))
    }
    del("/api/me/sessions/{sid}") {
        st.sessions.values.firstOrNull { it.uid == u.id && it.sid == p("sid") }?.let { st.kick(it) } ?: nf()
    }
    post("/api/me/push") { u.push[body.s("device").ifEmpty { sess!!.device }] = j("token" to body.s("token"), "platform" to body.s("platform"), "fs" to body.opt("fs")) }

    // E2E device keys: the body is kept as sent (keys are opaque to the server).
    put("/api/me/keys") {
        val d = body.s("device").ifEmpty { sess!!.device }
        st.keys["${u.id}/$d"] = body.copy().put("uid", u.id).put("device", d).put("at", now())
    }
    del("/api/me/keys") { st.keys.remove("${u.id}/${q("device").ifEmpty { sess!!.device }}"); null }
    del("/api/me/keys/{device}") { st.keys.remove("${u.id}/${p("device")}"); null }
    get("/api/chats/{id}/keys") {
        val c = chat()
        j("keys" to arr(st.keys.values.filter { it.s("uid") in c.members }))
    }
}
