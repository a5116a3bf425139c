package com.mireto.app.call

import com.mireto.app.MzApp
import com.mireto.app.data.Chat
import com.mireto.app.data.User
import com.mireto.app.data.json
import com.mireto.app.data.str
import com.mireto.app.ui.startCall
import com.mireto.stub.Running
import com.mireto.stub.StubServer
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

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private lateinit var srv: Running
    private lateinit var me: Party
    private lateinit var bea: Party
    private val app get() = MzApp.app

    @Before fun up() {
        srv = StubServer.start(); System.setProperty("mireto.server", srv.base)
        me = Party(srv, "me@x.org", "Me"); bea = Party(srv, "bea@x.org", "Bea")
        app.session.set(me.token, User.from(me.user))
    }

    @After fun down() { Call.hangUp(); srv.stop(); System.clearProperty("mireto.server") }

    /** I call Bea; she joins the room: LIVE with a start time. Returns the call's debateId. */
    private fun live(video: Boolean = false): String {
        val chat = Chat.from(me.post("/api/chats", json("members" to JSONArray(listOf(bea.id)))).getJSONObject("chat"))
        runBlocking { startCall(app, chat.id, video, app, chat) }
        assertEquals(Call.Status.OUTGOING, Call.status.value)
        bea.join(Call.debateId, Call.code)
        until { Call.status.value == Call.Status.LIVE }
        return Call.debateId
    }

    @Test fun outgoingCallGoesLiveWhenAnswered() {
        live()
        assertTrue(Call.since.value > 0)
        assertEquals("Bea", Call.peers.value.values.single().name)
    }

    @Test fun hangUpEndsBothSidesAndStopsTheService() {
        live()
        Call.hangUp()
        assertEquals(Call.Status.ENDED, Call.status.value)
        until { bea.has("end") }
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test fun micAndCameraTogglesArePublished() {
        live()
        Call.toggleMic()
        assertFalse(Call.mic.value); assertFalse(Rtc.audioTrack!!.enabled())
        Call.toggleCam()
        assertTrue(Call.cam.value); assertTrue(Call.local.value != null)
        until { bea.got.any { it.str("t") == "cam" && it.optBoolean("cam") } }
    }
}
