/*
 * Handles the answer side: the created answer is rewritten by Call.voice and set as local, and
 * SignalAnswerSetObserver sends it to from.
 */
package com.mireto.app.call

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class SignalAnswerSdpObserver(private val connection: PeerConnection, private val from: String) : Call.Sdp() {

    override fun onCreateSuccess(d: SessionDescription) {
        val mine = SessionDescription(d.type, Call.voice(d.description))
        connection.setLocalDescription(SignalAnswerSetObserver(from, mine), mine)
    }
}
