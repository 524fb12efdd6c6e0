package ai.garmerix.guardian.egress

/**
 * The IPv4 + TCP header fields the tunnel needs to answer a stray SYN with a RST.
 * Only IPv4 TCP segments are parsed; anything else yields null.
 */
data class TcpPacket(
    val srcIp: ByteArray,
    val dstIp: ByteArray,
    val srcPort: Int,
    val dstPort: Int,
    val seq: Long,
    val ack: Long,
    val flags: Int,
    val payloadLength: Int,
) {
    companion object {
        const val FLAG_FIN = 0x01
        const val FLAG_SYN = 0x02
        const val FLAG_RST = 0x04
        const val FLAG_ACK = 0x10

        fun parse(buf: ByteArray, length: Int): TcpPacket? {
            if (length < 20 || (buf[0].toInt() and 0xF0) ushr 4 != 4) return null
            val ihl = (buf[0].toInt() and 0x0F) * 4
            if (ihl < 20 || length < ihl + 20 || (buf[9].toInt() and 0xFF) != DnsPacket.PROTOCOL_TCP) return null
            val dataOffset = ((buf[ihl + 12].toInt() and 0xF0) ushr 4) * 4
            if (dataOffset < 20 || length < ihl + dataOffset) return null
            val totalLength = minOf(u16(buf, 2), length)
            return TcpPacket(
                srcIp = buf.copyOfRange(12, 16),
                dstIp = buf.copyOfRange(16, 20),
                srcPort = u16(buf, ihl),
                dstPort = u16(buf, ihl + 2),
                seq = u32(buf, ihl + 4),
                ack = u32(buf, ihl + 8),
                flags = buf[ihl + 13].toInt() and 0x3F,
                payloadLength = (totalLength - ihl - dataOffset).coerceAtLeast(0),
            )
        }

        /**
         * The RST that refuses [tcp], from its destination back to its source (RFC 793): to a
         * segment without ACK it is RST+ACK with seq 0 acknowledging the segment's length (SYN
         * and FIN count one each), otherwise a bare RST with seq = the segment's ack.
         */
        fun buildRst(tcp: TcpPacket): ByteArray {
            val out = ByteArray(40)
            out[0] = 0x45
            put16(out, 2, out.size)
            put16(out, 6, 0x4000) // don't fragment
            out[8] = 64
            out[9] = DnsPacket.PROTOCOL_TCP.toByte()
            System.arraycopy(tcp.dstIp, 0, out, 12, 4)
            System.arraycopy(tcp.srcIp, 0, out, 16, 4)
            put16(out, 10, NetChecksum.checksum(out, 0, 20))

            put16(out, 20, tcp.dstPort)
            put16(out, 22, tcp.srcPort)
            if (tcp.flags and FLAG_ACK != 0) {
                put32(out, 24, tcp.ack)
                out[33] = FLAG_RST.toByte()
            } else {
                val segLen = tcp.payloadLength + (if (tcp.flags and FLAG_SYN != 0) 1 else 0) +
                    (if (tcp.flags and FLAG_FIN != 0) 1 else 0)
                put32(out, 28, tcp.seq + segLen)
                out[33] = (FLAG_RST or FLAG_ACK).toByte()
            }
            out[32] = 0x50 // data offset 5 words
            // TCP checksum over the pseudo-header (addresses, protocol, TCP length) and segment.
            val pseudo = ByteArray(12 + 20)
            System.arraycopy(out, 12, pseudo, 0, 8)
            pseudo[9] = DnsPacket.PROTOCOL_TCP.toByte()
            put16(pseudo, 10, 20)
            System.arraycopy(out, 20, pseudo, 12, 20)
            put16(out, 36, NetChecksum.checksum(pseudo, 0, pseudo.size))
            return out
        }

        private fun u16(b: ByteArray, o: Int) = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)
        private fun u32(b: ByteArray, o: Int) = (u16(b, o).toLong() shl 16) or u16(b, o + 2).toLong()
        private fun put16(b: ByteArray, o: Int, v: Int) {
            b[o] = (v ushr 8).toByte(); b[o + 1] = v.toByte()
        }
        private fun put32(b: ByteArray, o: Int, v: Long) {
            put16(b, o, (v ushr 16).toInt() and 0xFFFF); put16(b, o + 2, v.toInt() and 0xFFFF)
        }
    }
}
