/*
 * Once the local answer is set, this posts it to peer from through Call.signalOut with type
 * answer.
 */
package com.mireto.app.call

import com.mireto.app.data.json
import org.webrtc.SessionDescription

class SignalAnswerSetObserver(private val from: String, private val mine: SessionDescription) : Call.Sdp() {

    override fun onSetSuccess() {
        Call.main.post { Call.signalOut(from, json("sdp" to json("type" to "answer", "sdp" to mine.description))) }
    }
}
