package ai.garmerix.guardian.protection

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Protection model. Protection is "active" when there is no snooze in effect, or a snooze
 * was set but has expired (evicted lazily on read).
 *
 * State lives in StateFlows; SharedPreferences mirroring lets it survive process death.
 */
object ProtectionState {

    private const val PREFS_NAME = "guardian_protection_state_prefs"
    private const val KEY_SNOOZED_UNTIL = "snoozed_until_epoch_ms"
    private const val KEY_BYPASS_CALL_ID = "bypass_call_id"
    private const val TAG = "ProtectionState"

    private val _snoozedUntilEpochMs = MutableStateFlow<Long?>(null)
    val snoozedUntilEpochMs: StateFlow<Long?> = _snoozedUntilEpochMs.asStateFlow()

    // Per-call single-shot bypass — matched against the current call key.
    private val _bypassCallId = MutableStateFlow<String?>(null)
    val bypassCallId: StateFlow<String?> = _bypassCallId.asStateFlow()

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val lock = Any()

    @Volatile private var loaded = false

    fun ensureLoaded(context: Context) {
        if (loaded) return
        synchronized(lock) {
            if (loaded) return
            val p = prefs(context)
            _snoozedUntilEpochMs.value = if (p.contains(KEY_SNOOZED_UNTIL))
                // getLong throws if the key holds another type. That case loads as no snooze
                // instead of failing.
                runCatching { p.getLong(KEY_SNOOZED_UNTIL, 0L) }.getOrNull()
            else null
            _bypassCallId.value = runCatching { p.getString(KEY_BYPASS_CALL_ID, null) }.getOrNull()
            // Set last, so a thread that sees loaded as true at the unlocked check also sees both
            // values assigned above.
            loaded = true
        }
    }

    /**
     * `true` when Guardian should treat itself as actively protecting. Evaluates the
     * snooze window and lazily evicts an expired snooze.
     */
    fun isProtectionActive(context: Context): Boolean {
        ensureLoaded(context)
        val snoozedUntil = _snoozedUntilEpochMs.value
        if (snoozedUntil != null) {
            // The end instant itself counts as expired.
            if (System.currentTimeMillis() >= snoozedUntil) {
                // Snooze expired — clear it (lazy eviction on read).
                clearExpiredSnooze(context)
                // Returns true even if removing the key fails to persist, because the in-memory
                // value is already null.
                return true
            }
            return false
        }
        return true
    }

    /**
     * Milliseconds remaining on the current snooze, or 0 if none / expired.
     */
    fun snoozeRemainingMs(context: Context): Long {
        ensureLoaded(context)
        val until = _snoozedUntilEpochMs.value ?: return 0L
        // This does not evict. For example, until 10_000 at now 12_000 gives 0 rather than -2_000.
        return (until - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    fun snooze(context: Context, durationMs: Long) {
        ensureLoaded(context)
        // Zero or negative durations are ignored, so they never shorten or cancel an existing
        // snooze.
        if (durationMs <= 0) return
        val target = System.currentTimeMillis() + durationMs
        synchronized(lock) {
            _snoozedUntilEpochMs.value = target
            runCatching {
                // apply() writes asynchronously, but the StateFlow is already updated, so readers
                // in this process see the new value at once.
                prefs(context).edit().putLong(KEY_SNOOZED_UNTIL, target).apply()
            }.onFailure { e -> Log.w(TAG, "failed to persist snooze", e) }
        }
    }

    fun cancelSnooze(context: Context) {
        ensureLoaded(context)
        synchronized(lock) {
            if (_snoozedUntilEpochMs.value == null) return
            _snoozedUntilEpochMs.value = null
            runCatching {
                prefs(context).edit().remove(KEY_SNOOZED_UNTIL).apply()
            }.onFailure { e -> Log.w(TAG, "failed to clear snooze", e) }
        }
    }

    private fun clearExpiredSnooze(context: Context) {
        synchronized(lock) {
            // Another caller may already have cleared it or set a new snooze, in which case
            // nothing is written.
            val current = _snoozedUntilEpochMs.value ?: return
            if (System.currentTimeMillis() < current) return
            _snoozedUntilEpochMs.value = null
            runCatching {
                prefs(context).edit().remove(KEY_SNOOZED_UNTIL).apply()
            }.onFailure { e -> Log.w(TAG, "failed to clear expired snooze", e) }
        }
    }

    // ---- Per-call bypass (single-shot) ----

    /** One-shot bypass for exactly the current call, keyed to that call's key. */
    fun bypassCurrentCall(context: Context, callKey: String) {
        ensureLoaded(context)
        synchronized(lock) {
            // Only one call can be bypassed at a time, and a new key replaces the previous one.
            _bypassCallId.value = callKey
            runCatching { prefs(context).edit().putString(KEY_BYPASS_CALL_ID, callKey).apply() }
                .onFailure { e -> Log.w(TAG, "failed to persist call bypass", e) }
        }
    }

    fun isCallBypassed(context: Context, callKey: String): Boolean {
        ensureLoaded(context)
        // Reading does not consume the bypass. It stays until clearCallBypass or another
        // bypassCurrentCall. A null bypass never matches, since callKey is non-null.
        return _bypassCallId.value == callKey
    }

    /** Clear the bypass. Idempotent. */
    fun clearCallBypass(context: Context) {
        ensureLoaded(context)
        synchronized(lock) {
            if (_bypassCallId.value == null) return
            _bypassCallId.value = null
            runCatching { prefs(context).edit().remove(KEY_BYPASS_CALL_ID).apply() }
                .onFailure { e -> Log.w(TAG, "failed to clear call bypass", e) }
        }
    }

    /**
     * True when protection should engage for this call: protection is active AND
     * this exact call has not been bypassed.
     */
    fun shouldProtect(context: Context, callKey: String): Boolean =
        isProtectionActive(context) && !isCallBypassed(context, callKey)
}
