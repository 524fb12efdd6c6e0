/*
 * Stand-in for org.webrtc.PeerConnection (stream-webrtc-android), test class path only (see
 * PeerConnectionFactory.kt). It runs the offer/answer state machine on the factory's signaling
 * thread: it writes its own SDP (fresh ICE credentials and DTLS fingerprint, one audio m-line),
 * checks the remote one, gathers one host candidate, and reports CONNECTING then CONNECTED once
 * both descriptions are set and a remote candidate has arrived. No sockets, no media.
 */
package org.webrtc

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService

class PeerConnection internal constructor(private val observer: Observer, private val signalingThread: ExecutorService) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }

    interface Observer {
        fun onSignalingChange(newState: SignalingState?)
        fun onIceConnectionChange(newState: IceConnectionState?)
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onIceGatheringChange(newState: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate)
        fun onTrack(transceiver: RtpTransceiver) {}
    }

    class IceServer private constructor(@JvmField val urls: List<String>, @JvmField val username: String, @JvmField val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String): Builder = apply { this.username = username }

            fun setPassword(password: String): Builder = apply { this.password = password }

            fun createIceServer(): IceServer {
                require(urls.isNotEmpty()) { "uri == null || urls == null || urls.isEmpty()" }
                return IceServer(urls, username, password)
            }
        }

        companion object {
            @JvmStatic fun builder(uri: String): Builder = Builder(listOf(uri))

            @JvmStatic fun builder(urls: List<String>): Builder = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>) {
        @JvmField var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    private val random = SecureRandom()
    private val transceivers = mutableListOf<RtpTransceiver>()
    private var signalingState = SignalingState.STABLE
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var remoteCandidates = 0
    private var connectionState = PeerConnectionState.NEW
    @Volatile private var closed = false

    /** Queued on the signaling thread in call order, as libwebrtc chains its operations. */
    private fun post(block: () -> Unit) {
        if (closed || signalingThread.isShutdown) return
        runCatching { signalingThread.execute { if (!closed) block() } }
    }

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        val transceiver = RtpTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, RtpSender(track), RtpReceiver(AudioTrack("remote-audio")))
        transceivers += transceiver
        return transceiver.sender
    }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) = post {
        if (transceivers.isEmpty()) sdpObserver.onCreateFailure("No media to offer")
        else sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp("actpass")))
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) = post {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) sdpObserver.onCreateFailure("CreateAnswer called in state $signalingState")
        else sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp("active")))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) = post {
        val next = transition(sdp.type, SignalingState.HAVE_LOCAL_OFFER, SignalingState.HAVE_REMOTE_OFFER)
            ?: return@post sdpObserver.onSetFailure("Failed to set local ${sdp.type.canonicalForm()} in state $signalingState")
        local = sdp
        setSignalingState(next)
        sdpObserver.onSetSuccess()
        // One host candidate for the single bundled m-line; trickled like a real gatherer.
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:${random.nextInt(Int.MAX_VALUE)} 1 udp 2122260223 127.0.0.1 ${49152 + random.nextInt(16383)} typ host"))
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        maybeConnect()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) = post {
        val text = sdp.description
        if (!text.startsWith("v=0") || "m=audio" !in text || "a=ice-ufrag:" !in text || "a=fingerprint:" !in text) {
            return@post sdpObserver.onSetFailure("Failed to parse the remote ${sdp.type.canonicalForm()}")
        }
        val next = transition(sdp.type, SignalingState.HAVE_REMOTE_OFFER, SignalingState.HAVE_LOCAL_OFFER)
            ?: return@post sdpObserver.onSetFailure("Failed to set remote ${sdp.type.canonicalForm()} in state $signalingState")
        remote = sdp
        setSignalingState(next)
        sdpObserver.onSetSuccess()
        // Unified Plan: the remote audio track arrives with the remote description.
        transceivers.forEach(observer::onTrack)
        maybeConnect()
    }

    /** Applied after the operations queued before it; dropped without a remote description. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (closed) return false
        post {
            if (remote == null || !candidate.sdp.startsWith("candidate:")) return@post
            remoteCandidates++
            maybeConnect()
        }
        return true
    }

    fun close() {
        closed = true
        signalingState = SignalingState.CLOSED
        connectionState = PeerConnectionState.CLOSED
    }

    fun dispose() {
        close()
        transceivers.clear()
    }

    /** The state after applying an offer or answer: an offer needs STABLE, an answer [answerFrom]. */
    private fun transition(type: SessionDescription.Type, offerTo: SignalingState, answerFrom: SignalingState): SignalingState? =
        when (type) {
            SessionDescription.Type.OFFER -> offerTo.takeIf { signalingState == SignalingState.STABLE }
            SessionDescription.Type.ANSWER -> SignalingState.STABLE.takeIf { signalingState == answerFrom }
            else -> null
        }

    private fun setSignalingState(state: SignalingState) {
        signalingState = state
        observer.onSignalingChange(state)
    }

    private fun maybeConnect() {
        if (connectionState != PeerConnectionState.NEW || signalingState != SignalingState.STABLE) return
        if (local == null || remote == null || remoteCandidates == 0) return
        connectionState = PeerConnectionState.CONNECTING
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        observer.onConnectionChange(PeerConnectionState.CONNECTING)
        connectionState = PeerConnectionState.CONNECTED
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    private fun sdp(setup: String): String {
        fun token(n: Int) = (1..n).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(ByteArray(32).also(random::nextBytes))
            .joinToString(":") { "%02X".format(it) }
        return listOf(
            "v=0", "o=- ${random.nextLong() ushr 1} 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE 0",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 0.0.0.0", "a=ice-ufrag:${token(4)}", "a=ice-pwd:${token(24)}",
            "a=fingerprint:sha-256 $fingerprint", "a=setup:$setup", "a=mid:0", "a=sendrecv", "a=rtcp-mux",
            "a=rtpmap:111 opus/48000/2",
        ).joinToString("\r\n", postfix = "\r\n")
    }

    private companion object {
        const val ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/"
    }
}
