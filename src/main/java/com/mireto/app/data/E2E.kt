package com.mireto.app.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * End-to-end encryption. Each device holds an EC P-256 key pair (private prefs) and publishes the
 * public half. A message is sealed with a fresh content key (AES-GCM); that key is wrapped for every
 * device of every member (ephemeral ECDH + HKDF-SHA256 + AES-GCM). Envelope:
 * `{v, e: ephemeral public key, k: {kid: wrapped key}, c: sealed {t: text, m: meta}}`.
 * Media files are sealed in 64 KiB AES-GCM chunks under their own key, which travels in the meta.
 */
object E2E {
    private lateinit var prefs: SharedPreferences
    @Volatile private var kp: KeyPair? = null
    /** media id -> (file key hex, mime), learned from opened envelopes */
    private val files = ConcurrentHashMap<String, Pair<String, String>>()
    private val rnd = SecureRandom()
    private const val CH = 65536

    /** Load or create this device's key pair. */
    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("mz_e2e", Context.MODE_PRIVATE)
        kp = runCatching {
            val f = KeyFactory.getInstance("EC")
            KeyPair(f.generatePublic(X509EncodedKeySpec(b64d(prefs.getString("pub", null)!!))),
                f.generatePrivate(PKCS8EncodedKeySpec(b64d(prefs.getString("priv", null)!!))))
        }.getOrNull()
        pair()
    }

    private fun pair(): KeyPair = kp ?: synchronized(this) {
        kp ?: gen().also {
            prefs.edit().putString("pub", b64(it.public.encoded)).putString("priv", b64(it.private.encoded)).apply()
            kp = it
        }
    }

    /** Publish this device's public key. */
    suspend fun register(api: Api) {
        if (!api.session.signedIn) return
        runCatching { api.put("/api/me/keys", json("device" to api.session.deviceId, "key" to b64(pair().public.encoded))) }
    }

    /** Withdraw the device key and forget all key material. Blocks briefly: the session is wiped right after. */
    fun signOut(api: Api) {
        val d = api.session.deviceId
        runBlocking { withTimeoutOrNull(5000) { runCatching { api.delete("/api/me/keys/$d") } } }
        prefs.edit().clear().apply(); kp = null; files.clear()
    }

    /**
     * Public keys of every member device (kid -> key), own device included; null if a member has none.
     * A failed lookup throws, so nothing is sent in plain text for it: the [ApiError]s of [Api] as they
     * are, and a member key that doesn't decode or parse as `ApiError("e2e_unavailable")`.
     */
    suspend fun canSeal(api: Api, chatId: String, me: String = api.session.user?.id.orEmpty()): Map<String, PublicKey>? {
        val members = api.get("/api/chats/$chatId").optJSONObject("chat")?.optJSONArray("members").objects { it.str("id") }
        val keys = api.get("/api/chats/$chatId/keys").optJSONArray("keys").objects { it }
        if (members.isEmpty() || members.any { u -> u != me && keys.none { it.str("uid") == u } }) return null
        val f = KeyFactory.getInstance("EC")
        val pubs = runCatching { keys.map { f.generatePublic(X509EncodedKeySpec(b64d(it.str("key")))) } }
            .getOrElse { throw ApiError("e2e_unavailable") }
        return (pubs + pair().public).associateBy { kid(it.encoded) }
    }

    /** The envelope for [text] (+ media [meta]) readable by every member device; null = send plain. */
    suspend fun sealBody(api: Api, chatId: String, me: String, text: String, meta: JSONObject? = null): JSONObject? {
        val to = canSeal(api, chatId, me) ?: return null
        val ck = bytes(32); val eph = gen(); val e = eph.public.encoded
        val k = JSONObject()
        to.forEach { (id, pub) -> k.put(id, b64(gcm(wrapKey(eph.private, pub, e, id), true, ck))) }
        return json("v" to 1, "e" to b64(e), "k" to k, "c" to b64(gcm(ck, true, json("t" to text, "m" to meta).toString().toByteArray())))
    }

    /** Decrypt `msg.e2e` in place: text, `_e2e=1`, media fields from the meta; remembers the file key. */
    fun openJson(chatId: String, msg: JSONObject): JSONObject {
        val p = msg.optJSONObject("e2e")?.let(::open) ?: return msg
        msg.put("text", p.str("t")).put("_e2e", 1)
        val m = p.optJSONObject("m") ?: return msg
        msg.optJSONObject("media")?.let { md ->
            md.putOpt("kind", m.opt("kind")).putOpt("name", m.opt("n")).putOpt("thumb", m.opt("th"))
                .putOpt("dur", m.opt("d")).putOpt("wave", m.opt("w"))
            if (m.str("k").isNotEmpty()) files[md.str("id")] = m.str("k") to m.str("y")
        }
        return msg
    }

    /** Decrypt the chat list's `last` preview in place. */
    fun openLast(chat: JSONObject) {
        val l = chat.optJSONObject("last") ?: return
        val p = l.optJSONObject("e2e")?.let(::open) ?: return
        l.put("text", p.str("t"))
        p.optJSONObject("m")?.opt("kind")?.let { l.put("media", it) }
    }

    /** (file key hex, mime) of a sealed media, null for plain media. */
    fun fileKey(mediaId: String): Pair<String, String>? = files[mediaId]

    /** Encrypt a media file into [out]; returns its key (hex). */
    fun sealFile(input: InputStream, out: File): String {
        val k = bytes(32)
        out.outputStream().buffered().use { chunks(input, it, k, true) }
        return k.joinToString("") { "%02x".format(it) }
    }

    /** Decrypt a sealed media file; throws when it does not open. */
    fun openFile(input: InputStream, key: String, out: OutputStream) =
        chunks(input, out, key.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), false)

    private fun open(env: JSONObject): JSONObject? = runCatching {
        val me = pair(); val id = kid(me.public.encoded); val e = b64d(env.getString("e"))
        val eph = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(e))
        val ck = gcm(wrapKey(me.private, eph, e, id), false, b64d(env.getJSONObject("k").getString(id)))
        JSONObject(String(gcm(ck, false, b64d(env.getString("c")))))
    }.getOrNull()

    // ECDH, then HKDF-SHA256 (salt = ephemeral key, info = kid; one block)
    private fun wrapKey(priv: PrivateKey, pub: PublicKey, e: ByteArray, id: String): ByteArray {
        val s = KeyAgreement.getInstance("ECDH").run { init(priv); doPhase(pub, true); generateSecret() }
        return hmac(hmac(e, s), id.toByteArray() + 1)
    }

    // Chunk i uses nonce i (each key seals one thing only); the AAD marks the last chunk, so truncation fails.
    private fun chunks(input: InputStream, out: OutputStream, k: ByteArray, enc: Boolean) {
        val size = if (enc) CH else CH + 16; val buf = ByteArray(size); var i = 0
        while (true) {
            var n = 0
            while (n < size) { val r = input.read(buf, n, size - n); if (r < 0) break; n += r }
            out.write(gcm(k, enc, buf, n, i++, n < size))
            if (n < size) return
        }
    }

    private fun gcm(k: ByteArray, enc: Boolean, b: ByteArray, n: Int = b.size, i: Int = 0, last: Boolean = true): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(if (enc) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, SecretKeySpec(k, "AES"),
                GCMParameterSpec(128, ByteBuffer.allocate(12).putInt(8, i).array()))
            updateAAD(byteArrayOf(if (last) 1 else 0)); doFinal(b, 0, n)
        }

    private fun hmac(k: ByteArray, d: ByteArray) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(k, "HmacSHA256")); doFinal(d) }
    private fun kid(pub: ByteArray) = MessageDigest.getInstance("SHA-256").digest(pub).take(8).joinToString("") { "%02x".format(it) }
    private fun gen() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private fun bytes(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    private fun b64d(s: String) = Base64.getDecoder().decode(s)
}
