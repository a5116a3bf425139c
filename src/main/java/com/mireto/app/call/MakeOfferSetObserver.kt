/*
 * Once the local offer is set, this posts it through Call.main to Call.signalOut for peer pid,
 * typed as offer.
 */
package com.mireto.app.call

import com.mireto.app.data.json
import org.webrtc.SessionDescription

class MakeOfferSetObserver(private val pid: String, private val mine: SessionDescription) : Call.Sdp() {

    override fun onSetSuccess() {
        Call.main.post { Call.signalOut(pid, json("sdp" to json("type" to "offer", "sdp" to mine.description))) }
    }
}
