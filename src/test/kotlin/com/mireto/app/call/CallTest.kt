/*
 * Robolectric tests of the process-wide Call state, run against a StubServer started fresh for
 * each test. The app is signed in as me, while Bea, and in one case a second connection of mine,
 * is a Party that talks raw HTTP and sockets. The helpers live() and ringing() drive a call to
 * LIVE or RINGING_IN and return its debateId, and the tests then poll with until, which also runs
 * the main looper. Teardown hangs up and stops the hub and the server, so no call or socket
 * carries into the next test.
 */
package com.mireto.app.call

import com.mireto.app.MzApp
import com.mireto.app.data.User
import com.mireto.app.data.json
import com.mireto.app.data.str
import com.mireto.stub.Running
import com.mireto.stub.StubServer
import com.mireto.app.ui.I18n
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private lateinit var srv: Running
    private lateinit var me: Party
    private lateinit var bea: Party
    private val app get() = MzApp.app

    @Before fun up() {
        srv = StubServer.start(); System.setProperty("mireto.server", srv.base)
        me = Party(srv, "me@x.org", "Me"); bea = Party(srv, "bea@x.org", "Bea")
        // Signs the app in as me, so app.api requests and the hub carry my token.
        app.session.set(me.token, User.from(me.user))
    }

    @After fun down() { Call.hangUp(); app.hub.stop(); srv.stop(); System.clearProperty("mireto.server") }

    /** I call Bea; she joins the room: LIVE with a start time. Returns the call's debateId. */
    private fun live(video: Boolean = false): String {
        val chat = me.post("/api/chats", json("members" to JSONArray(listOf(bea.id)))).getJSONObject("chat").str("id")
        // As ui's startCall does it.
        val r = runBlocking { app.api.post("/api/chats/$chat/call", json("video" to video)) }
        Call.outgoing(app, r.str("debateId"), r.str("code"), chat, "Bea", "", video)
        assertEquals(Call.Status.OUTGOING, Call.status.value)
        // As the newcomer Bea's Party offers to whoever is already in the room, which drives the
        // app from OUTGOING to LIVE.
        bea.join(Call.debateId, Call.code)
        until { Call.status.value == Call.Status.LIVE }
        return Call.debateId
    }

    @Test fun outgoingCallGoesLiveWhenAnswered() {
        live()
        assertTrue(Call.since.value > 0)
        // single() fails unless exactly one peer is present, and that peer must be named Bea.
        assertEquals("Bea", Call.peers.value.values.single().name)
    }

    /** Bea calls me: the ring comes over my chat socket. Returns the debateId. */
    private fun ringing(): String {
        app.hub.start(); bea.listen()
        // Both chat sockets must be subscribed on the server, each with a uid, before Bea rings,
        // so the ring frame has my hub's socket to reach.
        until { synchronized(srv.st) { srv.st.socks.values.count { it.uid.isNotEmpty() } == 2 } }
        val chat = bea.post("/api/chats", json("members" to JSONArray(listOf(me.id)))).getJSONObject("chat").str("id")
        val d = bea.post("/api/chats/$chat/call", json("video" to false)).str("debateId")
        until { Call.status.value == Call.Status.RINGING_IN }
        assertEquals(d, Call.debateId)
        return d
    }

    @Test fun declinedRingReachesTheCaller() {
        ringing()
        Call.decline()
        until { bea.got.any { it.str("t") == "chat" && it.str("kind") == "callend" } }
        assertEquals(Call.Status.ENDED, Call.status.value)
    }

    @Test fun ringAnsweredOnMyOtherDeviceStops() {
        val d = ringing()
        // Joining with my own token from a second connection plays my other device answering; the
        // app must then leave RINGING_IN.
        me.join(d, Call.code)
        until { Call.status.value != Call.Status.RINGING_IN }
    }

    @Test fun acceptedCallHungUpEndsBothSidesAndStopsTheService() {
        val d = ringing()
        bea.join(d, Call.code)
        until { bea.has("peers") }
        Call.accept()
        until { Call.status.value == Call.Status.LIVE }
        Call.hangUp()
        assertEquals(Call.Status.ENDED, Call.status.value)
        until { bea.has("end") }
        // The app's most recently stopped service must be CallService, so hanging up stops the
        // service.
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    /** An invite the server refuses shows its error and ends only the add dialog's coroutine: the dialog stays. */
    @Test fun refusedInviteShowsTheErrorAndKeepsTheDialogOpen() {
        live()
        synchronized(srv.st) { srv.st.debates.clear() }
        var closed = false
        // runBlocking returns normally yet closed stays false, so Call.add ended its coroutine
        // before the assignment without an exception escaping to runBlocking.
        runBlocking { launch { Call.add(app, listOf(bea.id)); closed = true } }
        assertFalse(closed)
        assertEquals(I18n.err("not_found"), ShadowToast.getTextOfLatestToast())
    }

    @Test fun micAndCameraTogglesArePublished() {
        live()
        Call.toggleMic()
        assertFalse(Call.mic.value); assertFalse(Rtc.audioTrack!!.enabled())
        Call.toggleCam()
        // live() starts a voice call, so one toggle turns the camera on and a local video value
        // appears.
        assertTrue(Call.cam.value); assertTrue(Call.local.value != null)
        until { bea.got.any { it.str("t") == "cam" && it.optBoolean("cam") } }
    }
}
