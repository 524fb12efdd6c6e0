/*
 * Stand-in for org.webrtc's media objects (MediaConstraints, AudioSource, MediaStreamTrack,
 * AudioTrack, AudioTrackSink, RtpSender, RtpReceiver, RtpTransceiver) from stream-webrtc-android,
 * test class path only (see PeerConnectionFactory.kt). Tracks carry no audio.
 */
package org.webrtc

import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

class MediaConstraints

class AudioSource

open class MediaStreamTrack internal constructor(private val id: String) {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private var enabled = true

    fun id(): String = id

    fun enabled(): Boolean = enabled

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    open fun dispose() = Unit
}

fun interface AudioTrackSink {
    fun onData(audioData: ByteBuffer, bitsPerSample: Int, sampleRate: Int, numberOfChannels: Int, numberOfFrames: Int, absoluteCaptureTimestampMs: Long)
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id) {
    internal val sinks = CopyOnWriteArrayList<AudioTrackSink>()

    fun addSink(sink: AudioTrackSink) {
        sinks.add(sink)
    }

    fun removeSink(sink: AudioTrackSink) {
        sinks.remove(sink)
    }

    override fun dispose() = sinks.clear()
}

class RtpSender internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack = track
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack = track
}

class RtpTransceiver internal constructor(
    val mediaType: MediaStreamTrack.MediaType,
    val sender: RtpSender,
    val receiver: RtpReceiver,
)
