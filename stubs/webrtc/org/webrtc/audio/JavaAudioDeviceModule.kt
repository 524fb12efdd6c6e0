/*
 * Stand-in for org.webrtc.audio.JavaAudioDeviceModule and AudioDeviceModule (stream-webrtc-android),
 * test class path only (see ../PeerConnectionFactory.kt). It opens no microphone or speaker.
 */
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule {
    fun release()
}

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    override fun release() = Unit

    class Builder internal constructor(private val context: Context) {
        fun setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler: Boolean): Builder = this

        fun setUseHardwareNoiseSuppressor(useHardwareNoiseSuppressor: Boolean): Builder = this

        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule()
    }

    companion object {
        @JvmStatic fun builder(context: Context): Builder = Builder(context)
    }
}
