/*
 * Extracts the expiry time from a three-segment token by base64url-decoding its middle segment and
 * pulling the numeric exp field out with a regex, in milliseconds. isExpired and needsRenewal
 * compare a caller-supplied clock against it and return true whenever it cannot be read.
 */
package ai.garmerix.guardian.auth

import java.io.ByteArrayOutputStream

object AppTokenExpiry {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    const val RENEW_BEFORE_MS: Long = 24L * 60L * 60L * 1000L

    /** Reads the JWT `exp` claim (seconds) and returns it in milliseconds, or null if absent. */
    fun expiresAtMillis(token: String): Long? {
        val payload = decodePayload(token) ?: return null
        val expRegex = Regex("\"exp\"\\s*:\\s*(\\d+)")
        val seconds = expRegex.find(payload)?.groupValues?.get(1)?.toLongOrNull() ?: return null
        return seconds * 1000L
    }

    fun isExpired(token: String, nowMillis: Long): Boolean {
        val expiresAt = expiresAtMillis(token) ?: return true
        return nowMillis >= expiresAt
    }

    fun needsRenewal(token: String, nowMillis: Long, renewBeforeMillis: Long = RENEW_BEFORE_MS): Boolean {
        val expiresAt = expiresAtMillis(token) ?: return true
        // With exp at 100,000,000 ms and the default window, renewal is due from 13,600,000 ms on.
        return nowMillis >= (expiresAt - renewBeforeMillis)
    }

    private fun decodePayload(token: String): String? {
        val segments = token.split('.')
        if (segments.size != 3) return null
        val bytes = decodeBase64Url(segments[1]) ?: return null
        return bytes.toString(Charsets.UTF_8)
    }

    /** Decodes base64url text (padding ends the input); null on invalid characters or empty output. */
    private fun decodeBase64Url(input: String): ByteArray? {
        if (input.isEmpty()) return null
        val output = ByteArrayOutputStream(input.length * 3 / 4 + 3)
        var buffer = 0
        var bits = 0
        for (c in input) {
            val value = when (c) {
                in 'A'..'Z' -> c - 'A'
                in 'a'..'z' -> c - 'a' + 26
                in '0'..'9' -> c - '0' + 52
                '-' -> 62
                '_' -> 63
                '=' -> break
                else -> return null
            }
            buffer = (buffer shl 6) or value
            bits += 6
            if (bits >= 8) {
                bits -= 8
                // Each character adds 6 bits, so four characters yield three bytes.
                output.write((buffer shr bits) and 0xFF)
            }
        }
        // Six leftover bits means one stray character, so the input is rejected.
        return if (bits >= 6) null else output.toByteArray().takeIf { it.isNotEmpty() }
    }
}
