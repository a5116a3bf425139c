// Stand-in for the Mireto app's backend: people (profiles, contacts, favourites, blocking, reports), stories and Meet 360 meetups.
package com.mireto.stub

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

private fun State.brief(u: User, me: User) = member(u).put("contact", u.id in me.contacts).put("fav", u.id in me.favs)
    .put("name", me.contacts[u.id]?.ifEmpty { null } ?: u.name)

private fun km(a1: Double, o1: Double, a2: Double, o2: Double): Double {
    val r = Math.PI / 180; val h = sin((a2 - a1) * r / 2).pow(2) + cos(a1 * r) * cos(a2 * r) * sin((o2 - o1) * r / 2).pow(2)
    return 6371 * 2 * atan2(sqrt(h), sqrt(1 - h))
}

/** Fixed place list for route search: {id, name, sub, lat, lng}. */
val PLACES = ("ber Berlin 52.52 13.40,ham Hamburg 53.55 9.99,muc München 48.14 11.58,cgn Köln 50.94 6.96,fra Frankfurt 50.11 8.68," +
    "vie Wien 48.21 16.37,zrh Zürich 47.37 8.54,ist İstanbul 41.01 28.98,cai Kairo 30.04 31.24,dxb Dubai 25.20 55.27")
    .split(",").map { it.split(" ").let { (a, b, c, d) -> j("id" to a, "name" to b, "sub" to "", "lat" to c.toDouble(), "lng" to d.toDouble()) } }

private fun State.meetupView(m: JSONObject, me: User, lat: Double? = null, lng: Double? = null): JSONObject {
    val o = m.copy(); o.remove("uid"); o.remove("joinedBy"); o.remove("hiddenFor")
    val owner = users[m.s("uid")]
    val joined = m.optJSONArray("joinedBy").strs()
    o.put("owner", owner?.let { j("id" to it.id, "name" to it.name, "avatar" to it.avatar, "fav" to (it.id in me.favs)) } ?: JSONObject())
    o.put("mine", m.s("uid") == me.id).put("joined", me.id in joined).put("count", joined.size)
        .put("sold", m.s("status") == "sold").put("closed", m.s("status") == "closed")
    if (lat != null && lng != null && m.has("lat")) o.put("dist", (km(lat, lng, m.optDouble("lat"), m.optDouble("lng")) * 10).roundToInt() / 10.0)
    return o
}

private fun State.meetup(id: String): JSONObject = meetups.firstOrNull { it.s("id") == id } ?: nf()

private fun State.storyGroups(me: User): JSONObject {
    val live = stories.filter { it.o.optLong("at") > now() - 86_400_000L }
    val see = peersOf(me.id) + me.contacts.keys + me.id
    val groups = live.filter { it.uid in see || it.o.optBoolean("official") }.groupBy { it.uid }.mapNotNull { (uid, l) ->
        val u = users[uid] ?: return@mapNotNull null
        if (uid in me.blocked) return@mapNotNull null
        j("owner" to j("id" to u.id, "name" to u.name, "avatar" to u.avatar), "me" to (uid == me.id),
            "unseen" to l.any { me.id !in it.seen }, "official" to l.any { it.o.optBoolean("official") }, "admin" to u.admin,
            "items" to arr(l.map { s -> j("id" to s.id, "kind" to s.o.s("kind"), "at" to s.o.optLong("at"), "img" to s.o.opt("img"),
                "part" to s.o.opt("part"), "seen" to (me.id in s.seen)) }))
    }.sortedWith(compareByDescending<JSONObject> { it.optBoolean("me") }.thenByDescending { it.optBoolean("unseen") })
    return j("groups" to arr(groups))
}

fun Running.socialRoutes() {
    // people
    get("/api/users") {
        val q = q("q").trim().lowercase(); val me = u
        j("users" to arr(if (q.isEmpty()) emptyList() else st.users.values.filter {
            it.id != me.id && it.verified && (it.pid == q.replace(" ", "") || it.email == q || it.name.lowercase().contains(q))
        }.take(20).map { st.brief(it, me) }))
    }
    get("/api/users/{uid}/profile") {
        val o = st.need(p("uid")); val me = u
        val dm = st.chats.values.firstOrNull { !it.group && it.members.toSet() == setOf(me.id, o.id) }
        j("profile" to st.brief(o, me).put("bio", o.bio).put("contactName", me.contacts[o.id] ?: "").put("blocked", o.id in me.blocked)
            .put("blockedMe", me.id in o.blocked).put("dmId", dm?.id ?: ""))
    }
    post("/api/users/{uid}/block") {
        val o = st.need(p("uid"))
        if (body.optBoolean("on")) u.blocked += o.id else u.blocked -= o.id
        j("blocked" to arr(u.blocked))
    }
    get("/api/me/blocked") { j("users" to arr(u.blocked.mapNotNull { st.users[it] }.map { j("id" to it.id, "name" to it.name, "avatar" to it.avatar) })) }
    get("/api/me/contacts") { val me = u; j("contacts" to arr(me.contacts.keys.mapNotNull { st.users[it] }.map { st.brief(it, me) })) }
    put("/api/me/contacts/{uid}") { val o = st.need(p("uid")); u.contacts[o.id] = body.s("name").trim() }
    del("/api/me/contacts/{uid}") { u.contacts.remove(st.need(p("uid")).id) }
    get("/api/me/favs") { val me = u; j("favs" to arr(me.favs.mapNotNull { st.users[it] }.map { st.brief(it, me) })) }
    put("/api/me/favs/{uid}") { u.favs += st.need(p("uid")).id }
    del("/api/me/favs/{uid}") { u.favs -= st.need(p("uid")).id }
    post("/api/report") {
        val me = u; val b = body
        val r = j("id" to st.id("r"), "kind" to b.s("kind"), "reason" to b.s("reason"), "why" to b.s("why"), "by" to me.id,
            "byName" to me.name, "at" to now(), "status" to "open")
        if (b.s("kind") == "msg") {
            val m = st.chat(b.s("chatId"), me.id).msgs.firstOrNull { it.s("id") == b.s("msgId") } ?: nf()
            r.put("chatId", b.s("chatId")).put("msgId", m.s("id")).put("target", m.s("from")).put("text", if (m.has("e2e")) "🔒" else m.s("text"))
        } else r.put("target", st.need(b.s("uid")).id)
        r.put("targetName", st.users[r.s("target")]?.name ?: "")
        st.reports += r
        if (b.optBoolean("block") && r.s("target") != me.id) me.blocked += r.s("target")
        j("ok" to true, "id" to r.s("id"), "blocked" to arr(me.blocked))
    }

    // stories
    post("/api/stories/upload") {
        val b = Blob(st.id("f"), "", ctx.bodyAsBytes(), ctx.contentType() ?: "video/mp4", j("dur" to q("dur").toDoubleOrNull()))
        st.blobs[b.id] = b
        j("media" to j("id" to b.id, "url" to "/files/${b.id}", "dur" to b.info.opt("dur")))
    }
    get("/api/stories") { st.storyGroups(u) }
    post("/api/stories") {
        val b = body; val me = u
        val media = st.blobs[b.s("media")]
        val video = media?.let { "/files/${it.id}" } ?: b.s("videoUrl")
        val img = b.s("img").ifEmpty { b.s("imageUrl") }
        val kind = b.s("kind").ifEmpty { if (video.isNotEmpty()) "video" else if (img.isNotEmpty()) "photo" else "text" }
        if (kind == "text" && b.s("text").isBlank()) throw Fail(400, "empty")
        val s = Story(st.id("st"), me.id, j("kind" to kind, "video" to video.ifEmpty { null }, "img" to img.ifEmpty { null },
            "bg" to (b.s("bg").ifEmpty { b.s("background" ) }.ifEmpty { null }), "text" to b.s("text"), "at" to now(),
            "dur" to media?.info?.opt("dur"), "part" to b.opt("part"),
            "official" to ((b.optBoolean("official") || b.optBoolean("officiallyVerified")) && me.admin)))
        s.o.put("id", s.id); st.stories += s
        (st.peersOf(me.id) + me.id + st.users.values.filter { me.id in it.contacts }.map { it.id }).forEach { st.toUser(it, j("t" to "story", "uid" to me.id)) }
        j("story" to s.o)
    }
    get("/api/stories/{id}") {
        val s = st.stories.firstOrNull { it.id == p("id") } ?: nf()
        if (s.uid != u.id) s.seen += u.id
        j("story" to s.o.copy().put("views", s.seen.size).put("mine", s.uid == u.id))
    }
    del("/api/stories/{id}") {
        val s = st.stories.firstOrNull { it.id == p("id") } ?: nf()
        if (s.uid != u.id && !u.admin) no()
        st.stories -= s
    }

    // Meet 360
    get("/api/places") {
        val q = q("q").trim().lowercase()
        j("places" to arr(PLACES.filter { q.isEmpty() || it.s("name").lowercase().contains(q) }))
    }
    get("/api/meetups") {
        val me = u; val lat = q("lat").toDoubleOrNull(); val lng = q("lng").toDoubleOrNull()
        val r = q("r").toDoubleOrNull() ?: 25.0; val since = q("since").toIntOrNull() ?: 24
        val near = st.meetups.filter { m ->
            val own = st.users[m.s("uid")]
            fun has(k: String, fs: List<String>) = q(k).trim().lowercase().let { w -> w.isEmpty() || fs.any { m.s(it).lowercase().contains(w) } }
            m.s("uid") != me.id && m.s("status") == "open" && own != null && me.id !in own.blocked && own.id !in me.blocked &&
                me.id !in m.optJSONArray("hiddenFor").strs() && m.optLong("at") > now() - since * 3_600_000L &&
                has("q", listOf("title", "text", "place")) && has("from", listOf("from")) && has("to", listOf("to")) &&
                listOf("cat", "fromId", "toId").all { q(it).isEmpty() || m.s(it) == q(it) }
        }.map { st.meetupView(it, me, lat, lng).also { v -> v.put("far", v.has("dist") && v.optDouble("dist") > r) } }
            .filter { q("far") != "0" || !it.optBoolean("far") }
            .sortedWith(compareBy<JSONObject> { if (it.has("dist")) it.optDouble("dist") else 0.0 }.thenByDescending { it.optLong("at") })
        j("mine" to arr(st.meetups.filter { it.s("uid") == me.id }.reversed().map { st.meetupView(it, me, lat, lng) }), "near" to arr(near))
    }
    post("/api/meetups") {
        val b = body
        if (b.s("title").isBlank()) throw Fail(400, "title_required")
        val m = j("id" to st.id("mu"), "uid" to u.id, "at" to now(), "status" to "open", "photos" to arr(emptyList()), "joinedBy" to arr(emptyList()))
        for (k in listOf("title", "text", "cat", "place", "lat", "lng", "when", "from", "to", "fromId", "toId", "seats", "price")) if (b.has(k)) m.put(k, b.get(k))
        st.meetups += m; j("meetup" to st.meetupView(m, u))
    }
    get("/api/meetups/{id}") { j("meetup" to st.meetupView(st.meetup(p("id")), u)) }
    post("/api/meetups/{id}/join") {
        val m = st.meetup(p("id")); val me = u; val own = st.users[m.s("uid")] ?: nf()
        if (own.id == me.id) throw Fail(400, "own_meetup")
        val list = m.optJSONArray("joinedBy").strs()
        // Joining puts you into the meetup's group chat; joining again leaves.
        val c = st.chats[m.s("chatId")] ?: Chat(st.id("c"), true, m.s("title"), mutableListOf(own.id)).also { it.admins += own.id; st.chats[it.id] = it; m.put("chatId", it.id) }
        if (me.id in list) { m.put("joinedBy", arr(list - me.id)); c.members -= me.id; st.toUser(me.id, j("t" to "chat", "kind" to "gone", "chatId" to c.id)) }
        else { if (m.s("status") != "open") throw Fail(409, "meetup_closed"); m.put("joinedBy", arr(list + me.id)); c.members += me.id; st.chatEvent(c, "members") }
        j("meetup" to st.meetupView(m, me))
    }
    for (a in listOf("sold", "close")) post("/api/meetups/{id}/$a") {
        val m = st.meetup(p("id")); if (m.s("uid") != u.id) no()
        m.put("status", if (a == "sold") "sold" else "closed"); j("meetup" to st.meetupView(m, u))
    }
    del("/api/meetups/{id}") { val m = st.meetup(p("id")); if (m.s("uid") != u.id && !u.admin) no(); st.meetups -= m }
    post("/api/meetups/{id}/report") {
        val m = st.meetup(p("id")); val me = u
        st.reports += j("id" to st.id("r"), "kind" to "meetup", "reason" to body.s("reason").ifEmpty { "other" }, "why" to body.s("why"),
            "by" to me.id, "byName" to me.name, "target" to m.s("uid"), "targetName" to (st.users[m.s("uid")]?.name ?: ""),
            "meetupId" to m.s("id"), "text" to m.s("title"), "at" to now(), "status" to "open")
        m.put("hiddenFor", arr(m.optJSONArray("hiddenFor").strs() + me.id)); null
    }
    post("/api/meetups/{id}/photos") {
        val m = st.meetup(p("id")); if (m.s("uid") != u.id) no()
        val b = Blob(st.id("f"), "", ctx.bodyAsBytes(), ctx.contentType() ?: "image/jpeg", j()); st.blobs[b.id] = b
        m.put("photos", arr(m.optJSONArray("photos").strs() + "/files/${b.id}")); j("meetup" to st.meetupView(m, u))
    }
}
