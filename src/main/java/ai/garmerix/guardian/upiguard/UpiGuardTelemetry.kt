/*
 * Keeps a bounded, newest-first in-memory log of guard events and a shared live status snapshot.
 * Callers change the snapshot only by passing transform functions. log() pushes each event to the
 * front, trims the oldest ones beyond the cap, and mirrors the event to Logcat. Helpers format
 * payee addresses and timestamps for display.
 */
package ai.garmerix.guardian.upiguard

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * In-process ring buffer of [GuardEvent]s plus a live [StateFlow] of service
 * status. Held in memory only, so it does not survive process death.
 */
object UpiGuardTelemetry {

    data class GuardEvent(
        val tsMillis: Long,
        val type: String,
        val detail: String,
    )

    data class LiveStatus(
        val serviceConnected: Boolean = false,
        val overlayPermissionGranted: Boolean = false,
        val backCameraInUse: Boolean = false,
        val foregroundPackage: String? = null,
        val foregroundIsUpiApp: Boolean = false,
        val armed: Boolean = false,
        val lastPayee: String? = null,
        val lastVerdict: String? = null,
    )

    private const val MAX_EVENTS = 200
    private val buffer = ConcurrentLinkedDeque<GuardEvent>()

    private val _status = MutableStateFlow(LiveStatus())
    val status: StateFlow<LiveStatus> = _status

    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    /**
     * toList copies the deque, so callers can iterate while logging continues.
     */
    fun events(): List<GuardEvent> = buffer.toList() // newest first

    fun updateStatus(transform: (LiveStatus) -> LiveStatus) {
        // update may retry the transform under contention, so the transform should have no side
        // effects.
        _status.update(transform)
    }

    fun log(type: String, detail: String = "", warn: Boolean = false) {
        buffer.addFirst(GuardEvent(System.currentTimeMillis(), type, detail))
        // Trimming from the tail drops the oldest entries first; the 201st event evicts the
        // earliest one.
        while (buffer.size > MAX_EVENTS) buffer.removeLast()
        val msg = if (detail.isBlank()) type else "$type: $detail"
        if (warn) Log.w(TAG, msg) else Log.i(TAG, msg)
    }

    /** Mask a VPA for display: "ab***@oksbi". */
    fun maskVpa(vpa: String): String {
        val at = vpa.indexOf('@')
        // A missing '@' (index -1) or a leading one (index 0) leaves no user part, so the whole
        // value is hidden.
        if (at <= 0) return "***"
        val user = vpa.substring(0, at)
        val domain = vpa.substring(at)
        // take(2) handles short user parts: "a@upi" becomes "a***@upi".
        val shown = user.take(2)
        return "$shown***$domain"
    }

    fun relativeTime(tsMillis: Long, nowMillis: Long = System.currentTimeMillis()): String {
        // Future timestamps clamp to zero and show "just now". A 125000 ms gap gives 125 s, shown
        // as "2m ago".
        val seconds = ((nowMillis - tsMillis).coerceAtLeast(0)) / 1000
        return when {
            seconds < 1 -> "just now"
            seconds < 60 -> "${seconds}s ago"
            // An hour or older shows the time of day with no date.
            seconds < 3600 -> "${seconds / 60}m ago"
            else -> timeFmt.format(Date(tsMillis))
        }
    }

    private const val TAG = "UpiGuard"
}
