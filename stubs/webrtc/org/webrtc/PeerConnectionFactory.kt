/*
 * Stand-in for org.webrtc.PeerConnectionFactory (io.getstream:stream-webrtc-android), test class path
 * only: the served AAR's native library can't load on the JVM, so runs under Robolectric put these
 * classes ahead of it. Only the members the app calls. No media: see PeerConnection.kt.
 */
package org.webrtc

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PeerConnectionFactory private constructor() {
    /** One signaling thread per factory, as in libwebrtc: every observer callback runs on it. */
    private val signalingThread: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "standin-webrtc-signaling").apply { isDaemon = true }
    }

    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (signalingThread.isShutdown) null else PeerConnection(observer, signalingThread)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id)

    fun dispose() {
        signalingThread.shutdown()
    }

    class Builder internal constructor() {
        private var audioDeviceModule: org.webrtc.audio.AudioDeviceModule? = null

        fun setAudioDeviceModule(audioDeviceModule: org.webrtc.audio.AudioDeviceModule): Builder = apply {
            this.audioDeviceModule = audioDeviceModule
        }

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory()
        }
    }

    class InitializationOptions private constructor(val applicationContext: Context) {
        class Builder internal constructor(private val applicationContext: Context) {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions(applicationContext)
        }

        companion object {
            @JvmStatic fun builder(applicationContext: Context): Builder = Builder(applicationContext)
        }
    }

    companion object {
        @Volatile private var initialized = false

        @JvmStatic fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic fun builder(): Builder = Builder()
    }
}
