package ai.garmerix.guardian.egress

import java.net.InetAddress

/**
 * Pure, side-effect-free parsing and construction of the small set of IP/UDP packets the VPN
 * tunnel needs to inspect and synthesise for DNS.
 *
 * Only IPv4 UDP datagrams are parsed; anything else yields null.
 */
object DnsPacket {

    data class ParsedUdp(
        val ihl: Int,
        val srcIp: InetAddress,
        val dstIp: InetAddress,
        val srcPort: Int,
        val dstPort: Int,
        val payloadOffset: Int,
        val payloadLength: Int,
    )

    /**
     * The IP protocol of an IPv4 packet, or null if the buffer isn't long enough or isn't IPv4.
     */
    fun protocol(buf: ByteArray, length: Int): Int? {
        /**
         * Byte 9 holds the protocol, so at least 10 bytes are needed to read it.
         */
        if (length < 10) return null
        val version = ipVersion(buf, length)
        if (version != 4) return null
        return buf[9].toInt() and 0xff
    }

    fun ipVersion(buf: ByteArray, length: Int): Int? {
        if (length < 1) return null
        return (buf[0].toInt() and 0xF0) ushr 4
    }

    /** Parses an IPv4 UDP datagram. Returns null for anything else (including IPv6). */
    fun parseUdp(buf: ByteArray, length: Int): ParsedUdp? {
        if (length < 20) return null
        if (ipVersion(buf, length) != 4) return null
        // The low nibble counts 32-bit words; for example, 0x45 gives an IHL of 5 * 4 = 20 bytes.
        val ihl = (buf[0].toInt() and 0x0F) * 4
        // This rejects an IHL below 5, and requires the buffer to hold the whole IP header plus
        // the 8-byte UDP header.
        if (ihl < 20 || length < ihl + 8) return null
        if ((buf[9].toInt() and 0xFF) != PROTOCOL_UDP) return null

        val srcIp = InetAddress.getByAddress(buf.copyOfRange(12, 16))
        val dstIp = InetAddress.getByAddress(buf.copyOfRange(16, 20))
        // Ports start after the variable-length IP header, so they are read at ihl rather than 20.
        val srcPort = readU16(buf, ihl)
        val dstPort = readU16(buf, ihl + 2)
        val payloadOffset = ihl + 8
        val payloadLength = length - payloadOffset
        return if (payloadLength < 0) null else
            ParsedUdp(ihl, srcIp, dstIp, srcPort, dstPort, payloadOffset, payloadLength)
    }

    /**
     * Extracts the first DNS question's dotted-lowercase QNAME from a DNS query. Returns null
     * for responses, queries without questions, or names that can't be parsed cleanly. DNS
     * compression pointers inside the query name are rejected as unparseable.
     */
    fun parseQueryName(buf: ByteArray, dnsOffset: Int, totalLength: Int): String? {
        var pos = dnsOffset + 12 // skip fixed DNS header
        if (totalLength < pos) return null
        // Must be a query (QR bit 0) with at least one question.
        val qdCount = readU16(buf, dnsOffset + 4)
        // The QR bit is the high bit of the first flags byte, at dnsOffset + 2.
        if ((buf[dnsOffset + 2].toInt() and 0x80) != 0) return null // response, not a query
        if (qdCount < 1) return null

        val labels = run readLabels@{
            val sb = StringBuilder()
            var hops = 0
            // The hop cap bounds the loop at 128 labels, even for a name with no terminating zero.
            while (pos < totalLength && hops < 128) {
                hops++
                val lenByte = buf[pos].toInt() and 0xFF
                if (lenByte == 0) {
                    break
                }
                // Setting both top bits marks a compression pointer rather than a length.
                if ((lenByte and 0xC0) == 0xC0) return@readLabels null // compression pointer
                pos += 1
                // The whole label must fit inside totalLength, or the name is rejected.
                if (pos + lenByte > totalLength) return@readLabels null
                if (sb.isNotEmpty()) sb.append('.')
                sb.append(String(buf, pos, lenByte, Charsets.US_ASCII))
                pos += lenByte
            }
            sb.toString()
        } ?: return null
        // A root name (first byte zero) produces an empty string and is rejected.
        if (labels.isEmpty()) return null
        return labels.lowercase()
    }

    /**
     * Builds a synthetic NXDOMAIN IPv4 + UDP response to a raw DNS query, swapping src/dst
     * and recomputing the IP header checksum. The UDP checksum is left zero (optional for
     * IPv4).
     *
     * The response is built by copying the original query and mutating DNS flags in place,
     * so the rest of the DNS message is echoed back verbatim.
     */
    fun buildNxDomainResponse(buf: ByteArray, length: Int, parsed: ParsedUdp): ByteArray {
        // The output keeps the query's size, so the IP total length and UDP length stay valid.
        val out = buf.copyOf(length)

        // Swap IP src/dst addresses.
        System.arraycopy(buf, 12, out, 16, 4)  // new dst = old src
        // Both swaps read from the untouched buf, so no temporary is needed.
        System.arraycopy(buf, 16, out, 12, 4)  // new src = old dst

        // Swap UDP ports (ihl..ihl+1 = new src port = old dst port; ihl+2..ihl+3 = new dst port = old src port)
        writeU16(out, parsed.ihl, parsed.dstPort)
        writeU16(out, parsed.ihl + 2, parsed.srcPort)
        // UDP length is unchanged; UDP checksum zeroed out to avoid recomputation over payload.
        out[parsed.ihl + 6] = 0
        out[parsed.ihl + 7] = 0

        // Patch DNS flags: QR=1 (response), RD kept, RA=1, RCODE=3 (NXDOMAIN).
        // Flags byte 1 = <QR opcode AA TC RD>; byte 2 = <RA Z AD CD RCODE>.
        val dnsFlags1 = parsed.payloadOffset + 2
        val dnsFlags2 = parsed.payloadOffset + 3
        // Only RD survives from the query; opcode, AA and TC are cleared.
        out[dnsFlags1] = ((buf[dnsFlags1].toInt() and 0x01) or 0x80).toByte() // keep RD, set QR
        // 0x83 is RA (0x80) combined with RCODE 3.
        out[dnsFlags2] = 0x83.toByte() // RA=1, RCODE=3

        // Recompute IPv4 header checksum over the (unchanged length) header.
        out[10] = 0
        out[11] = 0
        writeU16(out, 10, NetChecksum.checksum(out, 0, parsed.ihl))
        return out
    }

    /**
     * Builds a relayed IPv4 + UDP response from [serverIp]:[serverPort] to
     * [clientIp]:[clientPort] carrying [payload][0, payloadLength). UDP checksum is left zero
     * (legal for IPv4). The returned array is exactly sized.
     */
    fun buildRelayedResponse(
        payload: ByteArray,
        payloadLength: Int,
        serverIp: InetAddress,
        serverPort: Int,
        clientIp: InetAddress,
        clientPort: Int,
    ): ByteArray {
        val ipHeaderLength = 20
        // For example, a 100-byte payload gives udpLength 108 and totalLength 128.
        val udpLength = 8 + payloadLength
        val totalLength = ipHeaderLength + udpLength
        val out = ByteArray(totalLength)
        out[0] = 0x45 // version 4, ihl 5
        out[1] = 0
        // writeU16 keeps only the low 16 bits, so totalLength must stay within 65535.
        writeU16(out, 2, totalLength)
        writeU16(out, 4, 0)    // identification
        writeU16(out, 6, 0x4000) // don't fragment
        out[8] = 64            // TTL
        out[9] = PROTOCOL_UDP.toByte()
        out[10] = 0; out[11] = 0
        System.arraycopy(serverIp.address, 0, out, 12, 4)
        System.arraycopy(clientIp.address, 0, out, 16, 4)
        writeU16(out, 10, NetChecksum.checksum(out, 0, ipHeaderLength))

        // UDP: server -> client, checksum left 0.
        writeU16(out, ipHeaderLength, serverPort)
        writeU16(out, ipHeaderLength + 2, clientPort)
        writeU16(out, ipHeaderLength + 4, udpLength)
        writeU16(out, ipHeaderLength + 6, 0)
        // payloadLength must not exceed payload.size, or arraycopy throws.
        System.arraycopy(payload, 0, out, ipHeaderLength + 8, payloadLength)
        return out
    }

    /**
     * Values are in network (big-endian) byte order.
     */
    private fun readU16(buf: ByteArray, offset: Int): Int =
        ((buf[offset].toInt() and 0xFF) shl 8) or (buf[offset + 1].toInt() and 0xFF)

    private fun writeU16(buf: ByteArray, offset: Int, value: Int) {
        buf[offset] = ((value ushr 8) and 0xFF).toByte()
        buf[offset + 1] = (value and 0xFF).toByte()
    }

    const val PROTOCOL_UDP = 17
    const val PROTOCOL_TCP = 6
}
