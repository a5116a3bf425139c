/*
 * Follows the same chain as MakeOfferSdpObserver for a restart offer: the description passes
 * through Call.voice and is set as local, and RestartSetObserver sends it.
 */
package com.mireto.app.call

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class RestartSdpObserver(private val connection: PeerConnection, private val pid: String) : Call.Sdp() {

    override fun onCreateSuccess(d: SessionDescription) {
        val mine = SessionDescription(d.type, Call.voice(d.description))
        connection.setLocalDescription(RestartSetObserver(pid, mine), mine)
    }
}
