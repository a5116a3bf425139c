// Stand-in for the Mireto app's backend: REST, chat websocket /ws and call relay /call on one loopback port, state in memory.
package com.mireto.stub

import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.HandlerType
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject

fun now() = System.currentTimeMillis()
/** JSON object from pairs; null values are left out. */
fun j(vararg p: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in p) if (v != null) put(k, v) }
fun arr(l: Iterable<Any?>) = JSONArray().apply { l.forEach { put(it) } }
fun JSONObject.s(k: String): String = if (has(k) && !isNull(k)) optString(k, "") else ""
fun JSONObject.copy() = JSONObject(toString())
fun JSONArray?.strs(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it, "") }

/** A refusal: HTTP [status] with body `{error:code, …extra}`. */
class Fail(val status: Int, val code: String, val extra: JSONObject = JSONObject()) : RuntimeException(code)
fun nf(): Nothing = throw Fail(404, "not_found")
fun no(): Nothing = throw Fail(403, "forbidden")

/** One request as the handlers see it. */
class Req(val ctx: Context, val me: User?, val sess: Sess?, val st: State) {
    val body: JSONObject by lazy { runCatching { JSONObject(ctx.body()) }.getOrDefault(JSONObject()) }
    fun p(k: String): String = ctx.pathParam(k)
    fun q(k: String): String = ctx.queryParam(k) ?: ""
    val u: User get() = me ?: throw Fail(401, "unauthorized")
    fun admin(): User = u.also { if (!it.admin) no() }
    fun chat() = st.chat(p("id"), u.id)
    fun cv(c: Chat) = j("chat" to st.chatView(c, u.id))
}

object StubServer {
    /** Starts a fresh stand-in on 127.0.0.1 ([port] 0 = any free port). */
    fun start(port: Int = 0): Running = Running().also { it.start(port) }

    /** Args: the port, then e-mails that are admins (now or once they register). */
    @JvmStatic fun main(args: Array<String>) {
        val r = start(args.firstOrNull()?.toIntOrNull() ?: 8080)
        args.drop(1).forEach(r::makeAdmin)
        println("stand-in listening on ${r.base}")
    }
}

/** A running stand-in; its members are the hooks tests use. */
class Running {
    val st = State()
    lateinit var app: Javalin
    lateinit var base: String
    val port get() = app.port()

    /** Latest e-mail code "sent" to [email] (null if none). */
    fun code(email: String): String? = synchronized(st) { st.codes[email.trim().lowercase()]?.first }
    /** Every mail "sent": {to, kind, code, at}. */
    fun mails(): List<JSONObject> = synchronized(st) { st.mails.map { it.copy() } }
    /** Pushes that would have gone out: {uid, device, token, data}. */
    fun pushes(): List<JSONObject> = synchronized(st) { st.pushes.map { it.copy() } }
    /** Makes [email] an admin, now or when it registers. */
    fun makeAdmin(email: String) = synchronized(st) { st.admins += email.trim().lowercase(); st.byEmail(email)?.admin = true }
    /** Forced-update minimum Android versionCode (/api/app/latest). */
    var minVersion: Long get() = st.minVersion; set(v) { synchronized(st) { st.minVersion = v } }
    /** When true, every password login asks for an e-mail code (needCode). */
    var loginCode: Boolean get() = st.loginCode; set(v) { synchronized(st) { st.loginCode = v } }
    /** Makes every download URL issued so far expired (410). */
    fun expireUrls() = synchronized(st) { st.links.replaceAll { _, v -> v.first to 0L } }
    fun stop() { app.stop() }

    fun start(port: Int) {
        app = Javalin.create { c ->
            c.showJavalinBanner = false
            c.startupWatcherEnabled = false
            c.http.maxRequestSize = 300_000_000L
            c.jetty.modifyWebSocketServletFactory { it.idleTimeout = Duration.ofHours(2); it.maxTextMessageSize = 4L shl 20 }
        }
        app.exception(Fail::class.java) { e, ctx -> ctx.status(e.status); send(ctx, e.extra.copy().put("error", e.code)) }
        app.exception(Exception::class.java) { e, ctx -> e.printStackTrace(); ctx.status(500); send(ctx, j("error" to "generic")) }
        authRoutes(); chatRoutes(); socialRoutes(); moreRoutes(); hubSocket(); callSocket(); callInvite()
        app.start("127.0.0.1", port)
        base = "http://127.0.0.1:${app.port()}"
    }

    fun send(ctx: Context, o: JSONObject) { ctx.contentType("application/json; charset=utf-8").result(o.toString()) }

    /** Registers one route; [open] routes work without a token. A handler's JSONObject is the body,
     *  null/Unit answers {ok:true}, a Context means the handler wrote the answer itself. */
    fun r(m: HandlerType, path: String, open: Boolean = false, h: Req.() -> Any?) {
        app.addHttpHandler(m, path) { ctx ->
            val out = synchronized(st) {
                val tok = ctx.header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
                val sess = st.sessions[tok]
                if (sess == null && !open) throw Fail(401, if (tok in st.kicked) "kicked" else "unauthorized")
                sess?.lastAt = now()
                Req(ctx, sess?.let { st.users[it.uid] }, sess, st).h()
            }
            when (out) { is JSONObject -> send(ctx, out); is Context -> {}; else -> send(ctx, j("ok" to true)) }
        }
    }
    fun get(p: String, open: Boolean = false, h: Req.() -> Any?) = r(HandlerType.GET, p, open, h)
    fun post(p: String, open: Boolean = false, h: Req.() -> Any?) = r(HandlerType.POST, p, open, h)
    fun put(p: String, h: Req.() -> Any?) = r(HandlerType.PUT, p, false, h)
    fun patch(p: String, h: Req.() -> Any?) = r(HandlerType.PATCH, p, false, h)
    fun del(p: String, h: Req.() -> Any?) = r(HandlerType.DELETE, p, false, h)
}
