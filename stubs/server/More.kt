// Stand-in for the Mireto app's backend: meetings, calendar + ICS feed, weather, config, app version, support, jobs and admin.
package com.mireto.stub

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONObject

private val LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
fun iso(ms: Long): String = LOCAL.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()))
/** "yyyy-MM-ddTHH:mm" (local time) or a full ISO instant to epoch ms; 0 if unreadable. */
fun parseTime(s: String): Long = runCatching { LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
    .recoverCatching { Instant.parse(s).toEpochMilli() }.getOrDefault(0L)

private fun State.meetingView(m: JSONObject, me: User?): JSONObject {
    val o = m.copy(); o.remove("uid"); o.remove("guests")
    val at = m.optLong("at"); val end = at + m.optLong("durationMin", 60) * 60_000L
    val status = when {
        now() in at..end -> "live"
        now() > end -> "ended"
        else -> "scheduled"
    }
    return o.put("status", status).put("hostName", users[m.s("uid")]?.name ?: "")
        .put("role", if (me == null) "" else if (m.s("uid") == me.id) "host" else if (me.id in m.optJSONArray("guests").strs()) "guest" else "")
}
private fun State.meeting(id: String) = meetings.firstOrNull { it.s("id") == id } ?: nf()

/** Weather worked out from place and time alone (no outside service): WMO-style code, °C, %, km/h, mm. */
fun weather(lat: Double, lng: Double): JSONObject {
    val t = now(); val sun = ((t / 3.6e6 + lng / 15) % 24 + 24) % 24; val doy = LocalDate.now().dayOfYear
    val r = Math.toRadians(lat); val base = 32 * cos(r) - 7 + cos((doy - 196) * 2 * Math.PI / 365) * 12 * sin(r)
    val temp = base - cos((sun - 15) * Math.PI / 12) * 5
    val seed = abs(((lat * 10).roundToInt() * 7919 + (lng * 10).roundToInt() * 104729 + doy * 31 + (t / 10_800_000L).toInt()) % 1000)
    val pop = seed % 100; val wind = 4 + seed / 10 % 45
    val code = when { pop < 25 -> 0; pop < 45 -> 2; pop < 60 -> 3; pop < 80 -> if (temp < 1) 71 else 61; pop < 93 -> 80; else -> 95 }
    val feel = if (temp < 10) temp - wind / 8.0 else if (temp > 26) temp + pop / 25.0 else temp
    return j("t" to temp.roundToInt(), "feel" to feel.roundToInt(), "min" to (base - 5).roundToInt(), "max" to (base + 5).roundToInt(),
        "pop" to pop, "rain" to (if (code >= 61) (pop - 55) / 10.0 else 0.0), "wind" to wind, "code" to code, "day" to (sun in 6.0..19.0), "at" to t)
}

private fun State.calendar(me: User): List<JSONObject> =
    (events.filter { it.s("uid") == me.id }.map { e -> e.copy().also { it.remove("uid") } } +
        meetings.filter { it.s("uid") == me.id || me.id in it.optJSONArray("guests").strs() }.map { m ->
            meetingView(m, me).put("mode", if (m.s("kind") == "conference") "conference" else "meeting").put("start", iso(m.optLong("at")))
        }).sortedBy { it.optLong("at") }

fun Running.moreRoutes() {
    // meetings
    get("/api/meetings") {
        val me = u
        j("meetings" to arr(st.meetings.filter { it.s("uid") == me.id || me.id in it.optJSONArray("guests").strs() }.map { st.meetingView(it, me) }))
    }
    get("/api/meetings/public", true) {
        val l = st.meetings.filter { it.optBoolean("public") }.map { st.meetingView(it, me) }
        j("live" to arr(l.filter { it.s("status") == "live" }), "upcoming" to arr(l.filter { it.s("status") == "scheduled" }.sortedBy { it.optLong("at") }))
    }
    post("/api/meetings") {
        val b = body; val nowStart = b.optBoolean("now")
        val at = if (nowStart) now() else b.optLong("at").takeIf { it > 0 } ?: parseTime(b.s("start").ifEmpty { b.s("scheduledAt") }).takeIf { it > 0 } ?: now()
        val m = j("id" to st.id("mt"), "uid" to u.id, "title" to b.s("title").ifBlank { u.name }, "kind" to b.s("kind").ifEmpty { "meeting" },
            "code" to st.digits(9), "public" to b.optBoolean("public"), "at" to at, "scheduledAt" to iso(at), "createdAt" to now(),
            "durationMin" to b.optInt("durationMin", 60), "guests" to arr(emptyList()))
        st.meetings += m; j("meeting" to st.meetingView(m, u))
    }
    get("/api/meetings/{id}") { j("meeting" to st.meetingView(st.meeting(p("id")), u)) }
    post("/api/meetings/join") {
        val m = st.meetings.firstOrNull { it.s("code") == body.s("code").replace(" ", "") } ?: nf()
        if (m.s("uid") != u.id) m.put("guests", arr(m.optJSONArray("guests").strs().toSet() + u.id))
        j("meeting" to st.meetingView(m, u))
    }
    del("/api/meetings/{id}") { val m = st.meeting(p("id")); if (m.s("uid") != u.id) no(); st.meetings -= m }

    // calendar
    get("/api/me/calendar") { j("events" to arr(st.calendar(u))) }
    post("/api/me/events") {
        val at = parseTime(body.s("start")); if (at == 0L || body.s("title").isBlank()) throw Fail(400, "bad_event")
        val dur = body.optInt("durationMin", 60)
        val e = j("id" to st.id("ev"), "uid" to u.id, "title" to body.s("title").trim(), "mode" to "own", "start" to body.s("start"),
            "at" to at, "end" to at + dur * 60_000L, "durationMin" to dur)
        st.events += e; j("event" to e.copy().also { it.remove("uid") })
    }
    del("/api/me/events/{id}") { if (!st.events.removeIf { it.s("id") == p("id") && it.s("uid") == u.id }) nf() }
    fun Req.feed() = if (u.calTok.isEmpty()) "" else "${ctx.scheme()}://${ctx.host()}/api/calendar/${u.calTok}.ics"
    get("/api/me/calendar-token") { j("feed" to feed()) }
    post("/api/me/calendar-token") { u.calTok = st.token(); j("feed" to feed()) }
    del("/api/me/calendar-token") { u.calTok = ""; j("feed" to "") }
    get("/api/calendar/{file}", true) {
        val tok = p("file").removeSuffix(".ics")
        val me = st.users.values.firstOrNull { it.calTok.isNotEmpty() && it.calTok == tok } ?: nf()
        val f = { ms: Long -> DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneId.of("UTC")).format(Instant.ofEpochMilli(ms)) }
        val ev = st.calendar(me).flatMap { e -> val at = e.optLong("at")
            listOf("BEGIN:VEVENT", "UID:${e.s("id")}@mireto", "DTSTAMP:${f(now())}", "DTSTART:${f(at)}",
                "DTEND:${f(at + e.optLong("durationMin", 60) * 60_000L)}", "SUMMARY:" + e.s("title").replace(Regex("[,;\\\\]")) { "\\" + it.value }, "END:VEVENT")
        }
        ctx.contentType("text/calendar; charset=utf-8").result((listOf("BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//Mireto stand-in//EN") + ev + "END:VCALENDAR").joinToString("\r\n", postfix = "\r\n"))
    }

    // small lookups
    get("/api/weather") {
        val lat = q("lat").toDoubleOrNull(); val lng = q("lng").toDoubleOrNull()
        if (lat == null || lng == null) throw Fail(400, "bad_place")
        j("weather" to weather(lat, lng))
    }
    get("/api/config", true) {
        j("iceServers" to arr(listOf(j("urls" to arr(listOf("stun:127.0.0.1:3478"))),
            j("urls" to arr(listOf("turn:127.0.0.1:3478")), "username" to "mireto", "credential" to st.iceSecret))))
    }
    // web portal: a plain page naming the route (the WebView injects the token into localStorage)
    for (p in listOf("/", "/terms")) get(p, true) {
        ctx.html("<!doctype html><meta charset=utf-8><title>Mireto</title><h1>Mireto portal (stand-in)</h1><p id=r></p>" +
            "<script>r.textContent=location.pathname+location.hash+' '+(localStorage.mz_auth_token?'signed in':'')</script>")
    }
    get("/api/app/latest", true) { j("android" to j("min" to st.minVersion, "latest" to st.minVersion)) }

    // support, jobs
    post("/api/support", true) {
        if (body.s("text").isBlank()) throw Fail(400, "empty")
        val t = j("id" to st.id("t"), "topic" to body.s("topic"), "text" to body.s("text").trim(), "page" to body.s("page"),
            "uid" to me?.id, "name" to (me?.name ?: body.s("name")), "email" to (me?.email ?: body.s("email")), "at" to now(), "status" to "open")
        st.tickets += t; j("ok" to true, "id" to t.s("id"))
    }
    get("/api/jobs", true) { j("jobs" to arr(st.jobs.reversed())) }
    post("/api/admin/jobs") {
        admin(); if (body.s("title").isBlank()) throw Fail(400, "title_required")
        val o = j("id" to st.id("j"), "at" to now()); for (k in listOf("title", "kind", "place", "text")) o.put(k, body.s(k).trim())
        st.jobs += o; j("job" to o)
    }
    del("/api/admin/jobs/{id}") { admin(); if (!st.jobs.removeIf { it.s("id") == p("id") }) nf() }

    // admin
    get("/api/admin/reports") {
        admin()
        j("reports" to arr(st.reports.reversed().map { it.copy().put("targetSuspended", st.users[it.s("target")]?.suspended == true) }))
    }
    post("/api/admin/reports/{id}") {
        admin()
        val r = st.reports.firstOrNull { it.s("id") == p("id") } ?: nf()
        val target = st.users[r.s("target")]
        when (body.s("action")) {
            "dismiss" -> r.put("status", "dismissed")
            "remove" -> {
                st.chats[r.s("chatId")]?.let { c -> c.msgs.removeIf { it.s("id") == r.s("msgId") }; st.chatEvent(c, "del", j("msgId" to r.s("msgId"))) }
                st.meetups.removeIf { it.s("id") == r.s("meetupId") }
                r.put("status", "removed")
            }
            "suspend" -> { target?.suspended = true; st.sessions.values.filter { it.uid == target?.id }.toList().forEach { st.kick(it) }; r.put("status", "suspended") }
            "unsuspend" -> target?.suspended = false
            else -> throw Fail(400, "bad_action")
        }
        j("report" to r.copy().put("targetSuspended", target?.suspended == true))
    }
    get("/api/admin/support") { admin(); j("tickets" to arr(st.tickets.reversed())) }
    patch("/api/admin/support/{id}") {
        admin()
        val t = st.tickets.firstOrNull { it.s("id") == p("id") } ?: nf()
        j("ticket" to t.put("status", body.s("status").ifEmpty { "open" }))
    }
    post("/api/admin/mailtest") {
        val me = admin(); st.mails += j("to" to me.email, "kind" to "test", "at" to now())
        println("[stand-in mail] to=${me.email} (test)"); j("ok" to true, "to" to me.email)
    }
    post("/api/admin/pushtest") {
        val me = admin()
        j("devices" to arr(me.push.map { (d, p) ->
            val ok = p.s("token").isNotEmpty()
            if (ok) st.pushes += j("uid" to me.id, "device" to d, "token" to p.s("token"), "data" to j("type" to "test", "title" to "Test"))
            j("result" to (if (ok) "ok" else "error"), "platform" to p.s("platform"), "detail" to (if (ok) d else "no token"))
        }))
    }
}
