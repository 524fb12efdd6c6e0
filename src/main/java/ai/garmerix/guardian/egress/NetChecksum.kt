/*
 * Computes a 16-bit checksum over a byte range, reading big-endian words.
 */
package ai.garmerix.guardian.egress

/** Internet checksum (RFC 1071): one's-complement sum of 16-bit words. */
object NetChecksum {
    fun checksum(buffer: ByteArray, offset: Int, length: Int): Int {
        var sum = 0L
        var i = offset
        val end = offset + length
        while (i < end - 1) {
            val word = ((buffer[i].toInt() and 0xFF) shl 8) or (buffer[i + 1].toInt() and 0xFF)
            sum += word
            i += 2
        }
        // An odd trailing byte is padded as the high byte: 0xAB adds 0xAB00.
        if (i < end) {
            sum += ((buffer[i].toInt() and 0xFF) shl 8).toLong()
        }
        // Folds carries back in, so 0x1FFFE becomes 0xFFFF.
        while (sum shr 16 != 0L) {
            sum = (sum and 0xFFFF) + (sum shr 16)
        }
        return (sum.inv() and 0xFFFF).toInt()
    }
}
