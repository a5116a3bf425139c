/*
 * Robolectric tests that hand pushes to PushService the way the platform does. Before each test a
 * StubServer starts and "mireto.server" points at it. Accounts are registered and verified over
 * its REST API, and one of them is signed into MzApp's session. deliver() takes the latest push
 * the stub recorded for a type and feeds its data to onMessageReceived. Assertions read the stub's
 * state under its lock and the shadow NotificationManager. until() polls while idling the main
 * looper, so work the app posted to the main thread gets to run.
 */
package com.mireto.app.push

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.mireto.app.MzApp
import com.mireto.app.call.Call
import com.mireto.app.data.User
import com.mireto.app.ui.MainActivity
import com.mireto.stub.Running
import com.mireto.stub.StubServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Pushes as the platform hands them over, against the server stand-in; the app is in the background. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MzApp::class)
class PushTest {
    private lateinit var srv: Running
    private val c: Context = ApplicationProvider.getApplicationContext()
    private val nm get() = shadowOf(c.getSystemService(NotificationManager::class.java))
    /**
     * This is created lazily, on first use within a test, so onNewToken and onMessageReceived
     * calls in the same test reach the same service instance.
     */
    private val svc by lazy { Robolectric.setupService(PushService::class.java) }

    @Before fun up() { srv = StubServer.start(); System.setProperty("mireto.server", srv.base) }
    @After fun down() { srv.stop(); System.clearProperty("mireto.server") }

    /**
     * This posts JSON with a Bearer header; when signed out the header is just "Bearer ". The
     * response body is parsed as JSON whatever the status code, and use closes the response.
     */
    private fun rest(path: String, body: JSONObject, token: String = ""): JSONObject =
        OkHttpClient().newCall(Request.Builder().url(srv.base + path).header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().use { JSONObject(it.body!!.string()) }

    /** A verified account: its token and user. */
    private fun account(name: String): JSONObject {
        val mail = "$name@mz.test"
        // Registration has to come first, because the verification code read back from the stub at
        // the next line exists only after it.
        rest("/api/register", JSONObject(mapOf("email" to mail, "password" to "secret123", "name" to name, "consent" to true, "age16" to true)))
        // The verify response carries the token and user that signIn and uid read.
        return rest("/api/verify", JSONObject(mapOf("email" to mail, "code" to srv.code(mail))))
    }

    private fun signIn(a: JSONObject) = MzApp.app.session.set(a.getString("token"), User.from(a.getJSONObject("user")))
    /**
     * This runs a block on the stub's State while holding its lock, since the stub's server
     * threads change the same state.
     */
    private fun <T> st(f: com.mireto.stub.State.() -> T) = synchronized(srv.st) { srv.st.f() }
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        // The deadline is 8 s; when it passes, check throws IllegalStateException with "timed out:
        // " and the label.
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }
    private fun uid(a: JSONObject) = a.getJSONObject("user").getString("id")

    /** The stand-in's last push of [type] handed to the service as the platform would. */
    private fun deliver(type: String) {
        // This picks the newest recorded push whose data.type matches, and throws
        // NoSuchElementException if there is none.
        val d = srv.pushes().last { it.getJSONObject("data").optString("type") == type }.getJSONObject("data")
        // RemoteMessage data is a map of strings, so every JSON value, numbers and booleans
        // included, is turned into its string form.
        svc.onMessageReceived(RemoteMessage.Builder("fcm").setData(d.keys().asSequence().associateWith { d.get(it).toString() }).build())
    }

    /** Ann signed in with a push token; Bob has a chat with her. Returns Ann's id, Bob and the chat id. */
    private fun annAndBob(): Triple<String, JSONObject, String> {
        val ann = account("ann"); val bob = account("bob")
        signIn(ann)
        // The token is passed in after sign-in; tokenIsRegisteredOnlyWhenSignedIn shows that a
        // token arriving while signed out is not uploaded.
        svc.onNewToken("tok-ann")
        until("token") { st { users[uid(ann)]!!.push.isNotEmpty() } }
        // Bob creates the chat with Ann as its member, so Bob's later messages and calls produce
        // pushes addressed to Ann.
        return Triple(uid(ann), bob, rest("/api/chats", JSONObject().put("members", org.json.JSONArray().put(uid(ann))), bob.getString("token")).getJSONObject("chat").getString("id"))
    }

    @Test fun msgPushNotifiesAndTheQuickReplyIsSentAndRead() {
        val (ann, bob, chat) = annAndBob()
        rest("/api/chats/$chat/messages", JSONObject(mapOf("text" to "Salam", "cid" to "c1")), bob.getString("token"))
        deliver("msg")
        val n = nm.allNotifications.single()
        assertEquals("bob", n.extras.getString("android.title"))
        val a = n.actions.single()
        // The single action must be "Reply", and its RemoteInput must use ReplyActions.KEY, the
        // key the receiver reads.
        assertEquals("Reply" to ReplyActions.KEY, a.title to a.remoteInputs.single().resultKey)
        // The typed reply goes back through the action's intent to ReplyActions.
        c.registerReceiver(ReplyActions(), IntentFilter("mz.reply"), Context.RECEIVER_NOT_EXPORTED)
        // The fill intent carries RemoteInput results, as the system adds them when the user types
        // a reply; send merges them into the action's intent.
        val fill = Intent().also { RemoteInput.addResultsToIntent(a.remoteInputs, it, Bundle().apply { putCharSequence(ReplyActions.KEY, "Wa alaikum") }) }
        a.actionIntent.send(c, 0, fill)
        // Sent as Ann, then her unread count is cleared by the read mark.
        until("reply and read") { st { chats[chat]!!.let { ch -> ch.msgs.any { it.optString("text") == "Wa alaikum" && it.optString("from") == ann } && ch.unread[ann] == 0 } } }
        // The same notification is then updated in place to show the "nc_sent" text.
        until("shown") { nm.allNotifications.single().extras.getString("android.text") == com.mireto.app.ui.T("nc_sent") }
    }

    @Test fun callPushRingsAndCallendCancels() {
        val (_, bob, chat) = annAndBob()
        // Starting a video call returns its debateId, and the stub's resulting "call" push is then
        // delivered.
        fun ring() = rest("/api/chats/$chat/call", JSONObject().put("video", true), bob.getString("token")).getString("debateId").also { deliver("call") }
        // The main looper is idled after "callend" so the cancel or stop that the push triggers
        // has run before the asserts.
        fun hangUp(d: String) { rest("/api/calls/hangup", JSONObject().put("debateId", d), bob.getString("token")); deliver("callend"); shadowOf(Looper.getMainLooper()).idle() }
        val d = ring()
        val n = nm.allNotifications.single()
        assertEquals("bob", n.extras.getString("android.title"))
        assertTrue(n.fullScreenIntent != null)
        hangUp(d)
        assertTrue(nm.allNotifications.isEmpty())
        // Tapping the next call's notification opens the app ringing; callend stops it there.
        val d2 = ring()
        // This starts MainActivity with the intent saved in the notification's content
        // PendingIntent, as a tap on it would.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(nm.allNotifications.single().contentIntent).savedIntent).setup()
        // The call must be ringing in the app with the id of the second call, not the first.
        assertEquals(Call.Status.RINGING_IN to d2, Call.status.value to Call.debateId)
        // Opening the app is expected to remove the ringing notification.
        assertTrue(nm.allNotifications.isEmpty())
        hangUp(d2)
        assertEquals(Call.Status.ENDED, Call.status.value)
    }

    @Test fun tokenIsRegisteredOnlyWhenSignedIn() {
        val ann = account("ann")
        svc.onNewToken("tok-out")
        // The 500 ms sleep gives any wrongly queued upload of "tok-out" time to reach the stub
        // before its absence is asserted.
        signIn(ann); Thread.sleep(500)
        assertTrue(st { users[uid(ann)]!!.push.isEmpty() })
        svc.onNewToken("tok-in")
        until("token") { st { users[uid(ann)]!!.push.isNotEmpty() } }
        // The stub keeps push entries keyed by device id; this is the device id of the app's
        // session.
        val p = st { users[uid(ann)]!!.push }.getValue(MzApp.app.session.deviceId)
        assertEquals("tok-in" to "android", p.getString("token") to p.getString("platform"))
    }
}
