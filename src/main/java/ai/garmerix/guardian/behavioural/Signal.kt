package ai.garmerix.guardian.behavioural

/**
 * The "unknown is not zero" discipline. A [Signal] is either [Known]
 * (a value the signal layer positively produced) or [Unavailable] (the
 * required permission / data was denied or did not exist).
 */
sealed class Signal<out T> {

    /** Returns true iff this signal carries a value. */
    val isKnown: Boolean get() = this is Known<*>

    /**
     * Returns the carried value, or [default] when [Unavailable]. Suitable
     * for signals where "absent" reduces to the safe neutral default
     * (e.g. an absent trigger list contributes no triggers).
     */
    fun orElse(default: @UnsafeVariance T): T = when (this) {
        is Known -> value
        is Unavailable -> default
    }

    /** A signal carrying a value. */
    data class Known<out T>(val value: T) : Signal<T>()

    /**
     * A signal not present — the required capability was absent,
     * un-granted, or otherwise unavailable. [reason] is a developer-
     * facing label.
     */
    data class Unavailable(val reason: String) : Signal<Nothing>()
}
