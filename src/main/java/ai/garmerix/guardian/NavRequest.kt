package ai.garmerix.guardian

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Bridge that lets a deep-link's target screen reach the running UI.
 */
object NavRequest {
    val requested = MutableStateFlow<String?>(null)
    /** The item the last request points at (e.g. "sms:<id>"), kept after [consume]. */
    val focusKey = MutableStateFlow<String?>(null)
    /**
     * Null or blank is ignored; repeating an unconsumed value emits nothing new.
     */
    fun request(screen: String?, key: String? = null) { if (!screen.isNullOrBlank()) { focusKey.value = key; requested.value = screen } }
    fun consume() { requested.value = null }
}
