package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.callanalysis.asr.AsrEngine

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.AudioTrackSink
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Thin wrapper around the WebRTC Android library for an audio-only call.
 *
 * Audio processing, jitter buffering and codec negotiation are the library's
 * job — this class wires up a [PeerConnection], hands SDP/ICE to the caller's
 * signaling through [Listener], and feeds the decoded remote PCM to
 * [AsrEngine.feedPcm] for wake-word detection.
 */
class WebRtcClient(
  private val context: Context,
  /**
   * Receives the remote call audio in fed mode (see [remoteAudioSink])
   * instead of reading from a microphone.
   */
  private val asrEngine: AsrEngine,
  private val listener: Listener,
) {

  interface Listener {
    fun onLocalSdp(sdp: SessionDescription)
    fun onIceCandidate(candidate: IceCandidate)
    fun onConnectionStateChange(state: PeerConnection.PeerConnectionState)
    /**
     * Fires once per [start], the first time a remote frame is actually
     * processed (i.e. real inbound media is flowing, not just an SDP-level
     * connection).
     */
    fun onRemoteAudioFlowing()
  }

  private var peerConnectionFactory: PeerConnectionFactory? = null
  private var audioDeviceModule: JavaAudioDeviceModule? = null
  private var peerConnection: PeerConnection? = null
  private var localAudioTrack: AudioTrack? = null
  private var localAudioSource: AudioSource? = null
  private var remoteAudioHandlerThread: HandlerThread? = null
  private var remoteAudioHandler: Handler? = null
  @Volatile private var remoteAudioAnnounced = false
  // Diagnostic capture of the remote PCM (see [RemotePcmWavWriter]).
  private var diagnosticWav: RemotePcmWavWriter? = null
  private var audioManager: AudioManager? = null
  /**
   * These saved values are meaningful only while routingApplied is true.
   */
  private var savedAudioMode: Int = AudioManager.MODE_NORMAL
  private var savedSpeakerphoneOn: Boolean = false
  private var routingApplied: Boolean = false

  /**
   * Remote audio arrives here as a raw callback from WebRTC's native audio
   * thread. Interleaved int16 bytes are copied into a ShortArray and handed
   * to [remoteAudioHandler]'s thread, which ends in [AsrEngine.feedPcm].
   */
  private val remoteAudioSink = AudioTrackSink { audioBuffer, bitsPerSample, sampleRate,
                                                numberOfChannels, numberOfFrames, _ ->
    if (bitsPerSample != 16) {
      Log.w(TAG, "[VerifiedCall] remote AudioTrack delivered bitsPerSample=$bitsPerSample (expected 16) — dropping frame")
      return@AudioTrackSink
    }
    // Frames count per channel, so a 10 ms frame at 48 kHz stereo is 480 frames × 2 = 960
    // interleaved samples.
    val sampleCount = numberOfFrames * numberOfChannels
    // Empty callbacks are dropped before any allocation.
    if (sampleCount <= 0) return@AudioTrackSink

    // duplicate() leaves the native buffer's position untouched, but it always starts in
    // big-endian order, so little-endian must be set on the copy before the int16 view is taken.
    val shortBuffer = audioBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    if (shortBuffer.remaining() < sampleCount) {
      Log.w(TAG, "[VerifiedCall] remote AudioTrack buffer shorter than declared frames — dropping frame")
      return@AudioTrackSink
    }
    // The samples are copied out here because processing runs later on another thread, and the
    // posted lambda holds only this array, never audioBuffer.
    val raw = ShortArray(sampleCount)
    shortBuffer.get(raw, 0, sampleCount)

    // Read once into a local because hangup nulls this field from another thread. Once hangup has
    // quit the looper, post returns false and the frame is silently dropped.
    val handler = remoteAudioHandler
    if (handler == null) {
      Log.w(TAG, "[VerifiedCall] remote audio arrived before the processing thread was ready — dropping frame")
      return@AudioTrackSink
    }
    handler.post { processRemoteFrame(raw, numberOfFrames, numberOfChannels, sampleRate) }
  }

  private val observer = object : PeerConnection.Observer {
    override fun onSignalingChange(newState: PeerConnection.SignalingState?) {
      Log.i(TAG, "[VerifiedCall] signaling state -> $newState")
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
      Log.i(TAG, "[VerifiedCall] ICE connection state -> $newState")
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
      Log.i(TAG, "[VerifiedCall] ICE receiving -> $receiving")
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
      Log.i(TAG, "[VerifiedCall] ICE gathering state -> $newState")
    }

    override fun onIceCandidate(candidate: IceCandidate) {
      listener.onIceCandidate(candidate)
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit

    override fun onAddStream(stream: MediaStream?) = Unit

    override fun onRemoveStream(stream: MediaStream?) = Unit

    override fun onDataChannel(dataChannel: DataChannel?) = Unit

    override fun onRenegotiationNeeded() {
      Log.i(TAG, "[VerifiedCall] renegotiation needed (no-op — this feature never renegotiates)")
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
      Log.i(TAG, "[VerifiedCall] connection state -> $newState")
      listener.onConnectionStateChange(newState)
    }

    override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) = Unit

    override fun onTrack(transceiver: RtpTransceiver) {
      val track = transceiver.receiver?.track()
      Log.i(
        TAG,
        "[VerifiedCall] onTrack — mediaType=${transceiver.mediaType} track=${track?.javaClass?.simpleName}",
      )
      // Non-audio tracks are ignored. Only audio feeds the sink.
      if (track is AudioTrack) {
        Log.i(TAG, "[VerifiedCall] remote AudioTrack received — attaching sink (addSink)")
        @Suppress("DEPRECATION")
        track.addSink(remoteAudioSink)
      }
    }
  }

  /**
   * Creates the PeerConnectionFactory (native globals lazily initialized the
   * first time this code path runs) + a local audio track, adds it to the
   * PeerConnection, and starts audio-mode/routing for the call. Does NOT
   * create an offer/answer yet — signaling is kicked off separately via
   * [createOffer] or [createAnswer].
   */
  fun start(): Boolean {
    ensureNativeInitialized(context)

    // The thread and the WAV writer are created before anything that can fail. On a false return
    // they stay open until hangup releases them.
    val handlerThread = HandlerThread("VerifiedCallRemoteAudio").also { it.start() }
    remoteAudioHandlerThread = handlerThread
    remoteAudioHandler = Handler(handlerThread.looper)
    remoteAudioAnnounced = false

    // Diagnostic WAV capture of the decoded inbound PCM in the app-internal
    // filesDir — best-effort, failure here must never block the call itself.
    try {
      val file = File(context.filesDir, "verified_call_remote_${System.currentTimeMillis()}.wav")
      // The header rate is fixed at the target rate, because only downsampled frames are appended.
      diagnosticWav = RemotePcmWavWriter(file, TARGET_SAMPLE_RATE_HZ)
      Log.i(TAG, "[VerifiedCall] diagnostic remote-PCM WAV -> ${file.absolutePath}")
    } catch (t: Throwable) {
      Log.w(TAG, "[VerifiedCall] could not open diagnostic WAV file", t)
      diagnosticWav = null
    }

    // Ask for the hardware echo canceller and noise suppressor.
    val adm = try {
      JavaAudioDeviceModule.builder(context)
        .setUseHardwareAcousticEchoCanceler(true)
        .setUseHardwareNoiseSuppressor(true)
        .createAudioDeviceModule()
    } catch (t: Throwable) {
      Log.w(TAG, "[VerifiedCall] JavaAudioDeviceModule construction failed", t)
      return false
    }
    // Stored before the factory is built, so hangup still releases the module if factory
    // construction fails below.
    audioDeviceModule = adm

    val factory = try {
      PeerConnectionFactory.builder()
        .setAudioDeviceModule(adm)
        .createPeerConnectionFactory()
    } catch (t: Throwable) {
      Log.w(TAG, "[VerifiedCall] PeerConnectionFactory construction failed", t)
      return false
    }
    peerConnectionFactory = factory

    val rtcConfig = PeerConnection.RTCConfiguration(iceServers(context)).apply {
      // Unified Plan, set explicitly rather than relying on the library's
      // default.
      sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
    }

    val pc = try {
      factory.createPeerConnection(rtcConfig, observer)
    } catch (t: Throwable) {
      Log.w(TAG, "[VerifiedCall] createPeerConnection threw", t)
      null
    } ?: run {
      Log.w(TAG, "[VerifiedCall] createPeerConnection returned null")
      return false
    }
    peerConnection = pc

    val audioSource = factory.createAudioSource(MediaConstraints())
    localAudioSource = audioSource
    localAudioTrack = factory.createAudioTrack("garmerix-mic-audio", audioSource)
    pc.addTrack(localAudioTrack, listOf("garmerix-verified-call"))

    // Speakerphone is forced on here. setSpeakerEnabled can change it afterward, and hangup
    // restores the value saved before the call.
    applyCallAudioRouting(enable = true)

    // The engine is fed the received remote PCM from processRemoteFrame.
    asrEngine.startFedMode()

    Log.i(TAG, "[VerifiedCall] WebRtcClient started — local audio track added, waiting for signaling")
    return true
  }

  fun createOffer() {
    val pc = peerConnection ?: return
    pc.createOffer(object : SimpleSdpObserver() {
      override fun onCreateSuccess(sdp: SessionDescription) {
        Log.i(TAG, "[VerifiedCall] offer created")
        // The SDP is handed to signaling without waiting for onSetSuccess. A set failure is only
        // logged by SimpleSdpObserver.
        pc.setLocalDescription(SimpleSdpObserver(), sdp)
        listener.onLocalSdp(sdp)
      }
    }, MediaConstraints())
  }

  fun createAnswer() {
    val pc = peerConnection ?: return
    pc.createAnswer(object : SimpleSdpObserver() {
      override fun onCreateSuccess(sdp: SessionDescription) {
        Log.i(TAG, "[VerifiedCall] answer created")
        pc.setLocalDescription(SimpleSdpObserver(), sdp)
        listener.onLocalSdp(sdp)
      }
    }, MediaConstraints())
  }

  fun setRemoteDescription(sdp: SessionDescription) {
    Log.i(TAG, "[VerifiedCall] setRemoteDescription type=${sdp.type}")
    // Before start or after hangup the call is a no-op.
    peerConnection?.setRemoteDescription(SimpleSdpObserver(), sdp)
  }

  fun addIceCandidate(candidate: IceCandidate) {
    try {
      peerConnection?.addIceCandidate(candidate)
    } catch (t: Throwable) {
      // Log and drop rather than buffer/retry.
      Log.w(TAG, "[VerifiedCall] addIceCandidate failed", t)
    }
  }

  /** Mute/unmute the local outbound audio track. */
  fun setMuted(muted: Boolean) {
    try {
      localAudioTrack?.setEnabled(!muted)
    } catch (t: Throwable) {
      Log.w(TAG, "[VerifiedCall] setMuted failed", t)
    }
    Log.i(TAG, "[VerifiedCall] local mic muted=$muted")
  }

  /**
   * Toggles speakerphone on a live call without tearing down the
   * PeerConnection.
   *
   * Returns true if the routing change was applied, false if AudioManager is
   * unavailable or both routing APIs failed.
   */
  fun setSpeakerEnabled(enabled: Boolean): Boolean {
    // The AudioManager is looked up once and cached for later routing calls.
    val manager = audioManager ?: (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
      ?.also { audioManager = it }
    if (manager == null) {
      Log.w(TAG, "[VerifiedCall] AudioManager unavailable — cannot toggle speaker")
      return false
    }
    var routed = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        // If the requested device is absent, device is null, routed stays false, and the
        // deprecated fallback runs.
        val targetType = if (enabled) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        val device = manager.availableCommunicationDevices.find { it.type == targetType }
        routed = device?.let { manager.setCommunicationDevice(it) } ?: false
      } catch (t: Throwable) {
        Log.w(TAG, "[VerifiedCall] setCommunicationDevice(speaker=$enabled) threw — falling back", t)
      }
    }
    if (!routed) {
      // Fallback below API 31, or when setCommunicationDevice did not apply.
      try {
        @Suppress("DEPRECATION")
        manager.isSpeakerphoneOn = enabled
        // True here only means the setter did not throw.
        routed = true
      } catch (t: Throwable) {
        Log.w(TAG, "[VerifiedCall] setSpeakerphoneOn($enabled) threw", t)
      }
    }
    Log.i(TAG, "[VerifiedCall] speaker toggle requested=$enabled applied=$routed")
    return routed
  }

  fun hangup() {
    Log.i(TAG, "[VerifiedCall] hangup — tearing down")
    // Routing is restored first. Each release step is guarded separately, so one failure never
    // skips the rest. Because every field is nulled, a repeated hangup does nothing.
    applyCallAudioRouting(enable = false)
    // The connection is closed before it is disposed.
    try { peerConnection?.close() } catch (t: Throwable) { }
    try { peerConnection?.dispose() } catch (t: Throwable) { }
    peerConnection = null
    try { localAudioTrack?.dispose() } catch (t: Throwable) { }
    localAudioTrack = null
    try { localAudioSource?.dispose() } catch (t: Throwable) { }
    localAudioSource = null
    val audioThread = remoteAudioHandlerThread
    try { audioThread?.quitSafely() } catch (t: Throwable) { }
    // Queued frames finish before the engine is stopped and the WAV file is finalized.
    try { if (audioThread != null && audioThread !== Thread.currentThread()) audioThread.join() } catch (t: Throwable) { }
    try { asrEngine.stop() } catch (t: Throwable) { }
    remoteAudioHandlerThread = null
    remoteAudioHandler = null
    try { diagnosticWav?.closeAndFinalize() } catch (t: Throwable) { }
    diagnosticWav = null
    // The factory is disposed after the connection and track it created, and the audio device
    // module it was built with is released last.
    try { peerConnectionFactory?.dispose() } catch (t: Throwable) { }
    peerConnectionFactory = null
    try { audioDeviceModule?.release() } catch (t: Throwable) { }
    audioDeviceModule = null
  }

  // Runs on remoteAudioHandler's thread so the native audio callback thread
  // is never blocked by processing.
  private fun processRemoteFrame(raw: ShortArray, numberOfFrames: Int, numberOfChannels: Int, sampleRate: Int) {
    // Downmix to mono if WebRTC delivers more than one channel, so the
    // (16 kHz, mono) downsample below stays correct.
    val mono = if (numberOfChannels <= 1) {
      raw
    } else {
      ShortArray(numberOfFrames) { frame ->
        var sum = 0
        for (channel in 0 until numberOfChannels) {
          // The Int sum cannot overflow: each int16 is at most 32767 in magnitude. Integer
          // division truncates toward zero, so the channels 1000 and -3001 give -1000.
          sum += raw[frame * numberOfChannels + channel]
        }
        (sum / numberOfChannels).toShort()
      }
    }

    val resampled = downsampleTo16k(mono, sampleRate)
    // Diagnostic only — a write failure must never interrupt live call audio.
    try { diagnosticWav?.append(resampled) } catch (t: Throwable) {
      Log.w(TAG, "[VerifiedCall] diagnostic WAV append failed", t)
    }
    // Only the handler thread writes this flag, and start resets it, so the listener fires once
    // per start.
    if (!remoteAudioAnnounced) {
      remoteAudioAnnounced = true
      Log.i(TAG, "[VerifiedCall] remote audio flowing — first frame processed (srcRate=$sampleRate channels=$numberOfChannels)")
      listener.onRemoteAudioFlowing()
    }
    // Streaming entry point: one call per remote frame.
    asrEngine.feedPcm(resampled, resampled.size)
  }

  /**
   * WebRTC hands over whatever internal rate it used. The engine expects
   * 16 kHz mono — downsample (by averaging) only when the declared rate is a
   * clean integer multiple of 16 kHz; anything else is passed through
   * unchanged with a warning rather than resampled with an arbitrary filter.
   */
  private fun downsampleTo16k(mono: ShortArray, srcHz: Int): ShortArray {
    if (srcHz == TARGET_SAMPLE_RATE_HZ) return mono
    // Below 16 kHz or a non-multiple such as 44100 reaches the engine and the WAV file at its
    // source rate, although the header still declares 16 kHz.
    if (srcHz < TARGET_SAMPLE_RATE_HZ || srcHz % TARGET_SAMPLE_RATE_HZ != 0) {
      Log.w(TAG, "[VerifiedCall] remote sample rate $srcHz is not a clean multiple of $TARGET_SAMPLE_RATE_HZ — passing through unresampled")
      return mono
    }
    // With 48 kHz, step = 3, so a 480-sample frame averages down to 160 samples. Trailing samples
    // past a whole multiple of step are discarded.
    val step = srcHz / TARGET_SAMPLE_RATE_HZ
    val outCount = mono.size / step
    // A frame shorter than one step yields an empty array instead of a partial average.
    if (outCount <= 0) return ShortArray(0)
    return ShortArray(outCount) { i ->
      var sum = 0
      for (j in 0 until step) {
        sum += mono[i * step + j]
      }
      (sum / step).toShort()
    }
  }

  private fun applyCallAudioRouting(enable: Boolean) {
    val manager = audioManager ?: (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
      ?.also { audioManager = it }
    if (manager == null) {
      Log.w(TAG, "[VerifiedCall] AudioManager unavailable — cannot apply call routing")
      return
    }
    if (enable) {
      // The guard keeps a second enable from saving the already-forced call mode as the value to
      // restore.
      if (routingApplied) return
      savedAudioMode = manager.mode
      @Suppress("DEPRECATION")
      savedSpeakerphoneOn = manager.isSpeakerphoneOn
      // MODE_IN_COMMUNICATION is the platform mode for an in-app VoIP call;
      // speakerphone is forced on for the duration of the call. Both are
      // restored from the saved values when routing is turned off.
      manager.mode = AudioManager.MODE_IN_COMMUNICATION
      @Suppress("DEPRECATION")
      manager.isSpeakerphoneOn = true
      routingApplied = true
      Log.i(TAG, "[VerifiedCall] audio routing applied: MODE_IN_COMMUNICATION + speakerphone on")
    } else {
      if (!routingApplied) return
      try {
        @Suppress("DEPRECATION")
        manager.isSpeakerphoneOn = savedSpeakerphoneOn
        manager.mode = savedAudioMode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.clearCommunicationDevice()
      } catch (t: Throwable) {
        Log.w(TAG, "[VerifiedCall] failed to restore audio routing", t)
      }
      // Cleared even when the restore threw, so a later enable captures fresh values.
      routingApplied = false
      Log.i(TAG, "[VerifiedCall] audio routing restored")
    }
  }

  open class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) = Unit
    override fun onSetSuccess() = Unit
    override fun onCreateFailure(error: String?) {
      Log.w(TAG, "[VerifiedCall] SDP create failed: $error")
    }
    override fun onSetFailure(error: String?) {
      Log.w(TAG, "[VerifiedCall] SDP set failed: $error")
    }
  }

  /**
   * Diagnostic capture of the decoded inbound remote PCM AFTER downsampling
   * to 16 kHz mono, written as a streaming WAV file — no full-buffer reads.
   * File size grows linearly with call duration (~32 KB/s at 16 kHz mono
   * int16).
   */
  private class RemotePcmWavWriter(private val file: File, private val sampleRateHz: Int) {
    /**
     * setLength(0) truncates any existing file at this path before the placeholder header is
     * written.
     */
    private val raf = RandomAccessFile(file, "rw").apply {
      setLength(0)
      // Placeholder header written up front (all-zero RIFF/data sizes) —
      // overwritten with real sizes in [closeAndFinalize].
      write(ByteArray(WAV_HEADER_BYTES))
    }
    private var samplesWritten: Long = 0

    fun append(samples: ShortArray) {
      // Empty frames add nothing to the file or to the sample count.
      if (samples.isEmpty()) return
      val byteBuffer = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
      for (sample in samples) byteBuffer.putShort(sample)
      raf.write(byteBuffer.array())
      samplesWritten += samples.size
    }

    fun closeAndFinalize() {
      // Two bytes per mono int16 sample: 60 s at 16 kHz gives 960,000 samples and 1,920,000 data
      // bytes, with a RIFF size of 36 + that.
      val dataBytes = samplesWritten * 2
      raf.seek(0)
      raf.write(buildWavHeader(dataBytes, sampleRateHz))
      raf.close()
      Log.i(TAG, "[VerifiedCall] diagnostic WAV finalized: ${file.absolutePath} ($dataBytes bytes PCM, ${samplesWritten}samples)")
    }

    private fun buildWavHeader(dataBytes: Long, sampleRateHz: Int): ByteArray {
      val byteRate = sampleRateHz * 2 // 16-bit mono
      val buffer = ByteBuffer.allocate(WAV_HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
      buffer.put("RIFF".toByteArray(Charsets.US_ASCII))
      // Header sizes are 32-bit. toInt wraps once the data passes Int.MAX_VALUE bytes, about 18.6
      // hours at 32,000 bytes/s.
      buffer.putInt((36 + dataBytes).toInt())
      buffer.put("WAVE".toByteArray(Charsets.US_ASCII))
      buffer.put("fmt ".toByteArray(Charsets.US_ASCII))
      buffer.putInt(16) // PCM subchunk size
      buffer.putShort(1) // PCM format
      buffer.putShort(1) // mono
      buffer.putInt(sampleRateHz)
      buffer.putInt(byteRate)
      buffer.putShort(2) // block align (channels * bytes per sample)
      buffer.putShort(16) // bits per sample
      buffer.put("data".toByteArray(Charsets.US_ASCII))
      buffer.putInt(dataBytes.toInt())
      return buffer.array()
    }
  }

  companion object {
    private const val TAG = "VerifiedCall"
    private const val TARGET_SAMPLE_RATE_HZ = 16_000
    private const val WAV_HEADER_BYTES = 44

    @Volatile
    private var nativeInitialized = false
    private val initLock = Any()

    // libwebrtc's native globals must be initialized once per process before
    // the first PeerConnectionFactory is constructed.
    private fun ensureNativeInitialized(context: Context) {
      // The volatile fast path skips the lock after the first start. The second check inside the
      // lock stops two racing callers from initializing twice.
      if (nativeInitialized) return
      synchronized(initLock) {
        if (nativeInitialized) return
        PeerConnectionFactory.initialize(
          PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
            .createInitializationOptions(),
        )
        nativeInitialized = true
        Log.i(TAG, "[VerifiedCall] PeerConnectionFactory native globals initialized")
      }
    }

    /**
     * Google's public STUN server, plus a TURN relay alongside it when
     * [GarmerixCallConfig] supplies a TURN config with at least one URL.
     */
    fun iceServers(context: Context): List<PeerConnection.IceServer> {
      val list = mutableListOf<PeerConnection.IceServer>()
      list.add(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302")
          .createIceServer(),
      )
      // A missing or unreadable TURN config only drops the TURN entry —
      // STUN above is always built.
      val turn = try {
        GarmerixCallConfig.turnConfig(context)
      } catch (t: Throwable) {
        null
      }
      // An empty URL list is treated like a missing config: STUN only.
      if (turn != null && turn.urls.isNotEmpty()) {
        try {
          list.add(
            PeerConnection.IceServer.builder(turn.urls)
              .setUsername(turn.username)
              .setPassword(turn.credential)
              .createIceServer(),
          )
          Log.i(TAG, "[VerifiedCall] TURN relay configured (${turn.urls.size} URI(s)) — added alongside STUN")
        } catch (t: Throwable) {
          // Fall back to STUN-only rather than failing the call on a bad
          // TURN entry.
          Log.w(TAG, "[VerifiedCall] TURN IceServer construction failed — staying STUN-only", t)
        }
      }
      return list
    }
  }
}
