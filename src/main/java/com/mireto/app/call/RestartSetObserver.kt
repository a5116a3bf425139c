/*
 * After the restart offer is set locally, this sends it to pid through Call.signalOut, labelled as
 * an offer.
 */
package com.mireto.app.call

import com.mireto.app.data.json
import org.webrtc.SessionDescription

class RestartSetObserver(private val pid: String, private val mine: SessionDescription) : Call.Sdp() {

    override fun onSetSuccess() {
        Call.main.post { Call.signalOut(pid, json("sdp" to json("type" to "offer", "sdp" to mine.description))) }
    }
}
