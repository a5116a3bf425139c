/*
 * Starts sending an offer: the created description is rewritten by Call.voice and set as local,
 * and MakeOfferSetObserver then sends it.
 */
package com.mireto.app.call

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class MakeOfferSdpObserver(private val connection: PeerConnection, private val pid: String) : Call.Sdp() {

    override fun onCreateSuccess(d: SessionDescription) {
        val mine = SessionDescription(d.type, Call.voice(d.description))
        connection.setLocalDescription(MakeOfferSetObserver(pid, mine), mine)
    }
}
