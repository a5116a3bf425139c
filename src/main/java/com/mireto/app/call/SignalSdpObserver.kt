/*
 * Reacts once a remote description from peer from has been set: it marks the peer ready and, when
 * the description is an offer, starts an answer. A failure is only logged.
 */
package com.mireto.app.call

import android.util.Log
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection

class SignalSdpObserver(private val from: String, private val type: String, private val connection: PeerConnection) : Call.Sdp() {

    override fun onSetSuccess() {
        Call.main.post {
            Call.ready[from] = true
            // Candidates queued in Call.pend before this point are added now, and then the queue
            // is cleared.
            Call.pend[from]?.forEach { connection.addIceCandidate(it) }
            Call.pend[from]?.clear()
            if (type == "offer") {
                connection.createAnswer(SignalAnswerSdpObserver(connection, from), MediaConstraints())
            }
        }
    }

    override fun onSetFailure(error: String) {
        Log.w("MzCall", "remote $type failed: $error")
    }
}
