/*
 * Logs the first video frame of one remote track once, then detaches this sink from the track
 * through Call.main.
 */
package com.mireto.app.call

import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

class FirstPictureSink(private val observer: Call.Observer, private val track: VideoTrack) : VideoSink {

    @Volatile
    var done = false

    override fun onFrame(f: VideoFrame) {
        if (done) {
            return
        }
        // done is set before posting, so frames that arrive before removal do nothing.
        done = true
        Call.main.post {
            Call.note("first picture " + observer.pid.takeLast(4))
            runCatching { track.removeSink(this) }
        }
    }
}
