/*
 * Outcome of an SOS send, with an optional alert id or error text.
 */
package ai.garmerix.guardian.sos

data class SosSendResult(
    val success: Boolean,
    val alertId: String? = null,
    val error: String? = null,
)
