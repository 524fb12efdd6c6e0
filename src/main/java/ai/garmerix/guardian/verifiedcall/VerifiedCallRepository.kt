package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.callanalysis.ConversationRiskEngine
import ai.garmerix.guardian.callanalysis.ScriptSuspicion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Process-wide source of truth for verified-call state. */
object VerifiedCallRepository {

  enum class Role {
    HOST,
    JOIN,
  }

  enum class CallPhase {
    IDLE,
    /** Waiting on the peer. */
    WAITING_FOR_PEER,
    /** Connection setup in progress. */
    CONNECTING,
    /** Audio is live between the two devices. */
    CONNECTED,
    /** Call ended. */
    ENDED,
    /** Connection failed. */
    FAILED,

    /** Ringing a contact; waiting for an answer. */
    OUTGOING_RINGING,

    /** An invite arrived; the user is deciding whether to answer. */
    INCOMING_RINGING,
  }

  /** State of the signaling registration, separate from whether a call is live. */
  enum class RegistrationState {
    UNREGISTERED,
    CONNECTING,
    REGISTERED,
    FAILED,

    /** Transient disconnect, distinct from FAILED. */
    RECONNECTING,

    /** Authentication was rejected. */
    AUTH_FAILED,
  }

  /**
   * Snapshots are immutable, so each change is made through copy inside update. StateFlow skips
   * values equal to the current one, so an unchanged copy emits nothing.
   */
  data class Snapshot(
      val phase: CallPhase = CallPhase.IDLE,
      val role: Role? = null,
      val roomCode: String = "",
      val statusMessage: String? = null,

      // -- username + presence --

      /** This device's own username, null until set. */
      val myUsername: String? = null,
      val registrationState: RegistrationState = RegistrationState.UNREGISTERED,
      /** Last signaling/registration error. */
      val registrationError: String? = null,
      /** Presence roster. */
      val roster: List<PresenceUser> = emptyList(),
      /** The peer's username when known. */
      val peerUsername: String? = null,
      /** True once the peer of this call is known to be there (ringing us or accepted). */
      val peerFound: Boolean = false,
      /** The username being called or the room code being hosted/joined. */
      val pendingCallTarget: String? = null,
      /** True once the signaling path to the peer is up. */
      val peerConnected: Boolean = false,

      // -- in-call state --
      val muted: Boolean = false,
      val speakerOn: Boolean = true,
      val connectedAtElapsedRealtimeMs: Long? = null,

      // -- detection state --
      val riskScore: Int = 0,
      val riskBand: ConversationRiskEngine.RiskBand = ConversationRiskEngine.RiskBand.LOW,
      val fullTranscript: String = "",
      /** Techniques detected so far this call. */
      val detectedTechniques: List<ConversationRiskEngine.TechniqueHit> = emptyList(),
      /** Suspected scam script, if any. */
      val suspectedScript: ScriptSuspicion? = null,
      /** Techniques named by the persistent scam warning, null until it is raised. */
      val liveWarningLabel: String? = null,

      /** Seconds left before auto-disconnect while the countdown runs; null otherwise. */
      val autoDisconnectCountdownSeconds: Int? = null,
  )

  private val _state = MutableStateFlow(Snapshot())
  val state: StateFlow<Snapshot> = _state.asStateFlow()

  /** Replace the snapshot with the result of [block] applied to the current one. */
  fun update(block: (Snapshot) -> Snapshot) {
    /**
     * The read and the write are separate steps. Two updates that interleave across threads can
     * overwrite each other, so callers should serialize their calls.
     */
    _state.value = block(_state.value)
  }

  /** Reset call state to IDLE, keeping username, registration and roster. */
  fun reset() {
    // Every other field returns to its default: phase IDLE, role null, an empty roomCode and
    // transcript, riskScore 0 with band LOW, muted false, speakerOn true, and no countdown.
    _state.value =
        Snapshot(
            myUsername = _state.value.myUsername,
            registrationState = _state.value.registrationState,
            registrationError = _state.value.registrationError,
            roster = _state.value.roster,
        )
  }

  /** One roster entry. */
  data class PresenceUser(val username: String, val busy: Boolean)
}
