package ai.garmerix.guardian.egress

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class PacketTest {
    private val client = byteArrayOf(10, (233).toByte(), 0, 1)
    private val server = byteArrayOf(8, 8, 4, 4)

    private fun ipv4(protocol: Int, payload: ByteArray): ByteArray {
        val out = ByteArray(20 + payload.size)
        out[0] = 0x45
        out[2] = (out.size ushr 8).toByte(); out[3] = out.size.toByte()
        out[8] = 64; out[9] = protocol.toByte()
        client.copyInto(out, 12); server.copyInto(out, 16)
        payload.copyInto(out, 20)
        return out
    }

    private fun u16(b: ByteArray, o: Int) = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)

    @Test
    fun dnsQueryIsParsedAndAnsweredWithNxDomain() {
        val question = byteArrayOf(7) + "example".toByteArray() + byteArrayOf(3) + "com".toByteArray() +
            byteArrayOf(0, 0, 1, 0, 1)
        val dns = byteArrayOf(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0) + question
        val udp = byteArrayOf(0xC3.toByte(), 0x50, 0, 53, 0, (8 + dns.size).toByte(), 0, 0) + dns
        val packet = ipv4(DnsPacket.PROTOCOL_UDP, udp)

        val parsed = DnsPacket.parseUdp(packet, packet.size)!!
        assertEquals(53, parsed.dstPort)
        assertEquals("example.com", DnsPacket.parseQueryName(packet, parsed.payloadOffset, packet.size))

        val reply = DnsPacket.buildNxDomainResponse(packet, packet.size, parsed)
        assertArrayEquals(server, reply.copyOfRange(12, 16))
        assertArrayEquals(client, reply.copyOfRange(16, 20))
        assertEquals(53, u16(reply, 20))
        assertEquals(0xC350, u16(reply, 22))
        assertEquals(0x1234, u16(reply, 28))
        assertEquals(0x81, reply[30].toInt() and 0xFF) // QR + RD
        assertEquals(3, reply[31].toInt() and 0x0F) // NXDOMAIN
        assertEquals(0, NetChecksum.checksum(reply, 0, 20))
        // A reply is not a query.
        assertEquals(null, DnsPacket.parseQueryName(reply, parsed.payloadOffset, reply.size))
    }

    @Test
    fun tcpSynIsAnsweredWithAValidRst() {
        val tcpHeader = ByteArray(20)
        tcpHeader[0] = 0xC3.toByte(); tcpHeader[1] = 0x51 // src port 50001
        tcpHeader[3] = 0xBB.toByte(); tcpHeader[2] = 0x01 // dst port 443
        tcpHeader[4] = 0x7F; tcpHeader[7] = 0x10 // seq 0x7F000010
        tcpHeader[12] = 0x50; tcpHeader[13] = TcpPacket.FLAG_SYN.toByte()
        val syn = ipv4(DnsPacket.PROTOCOL_TCP, tcpHeader)

        val tcp = TcpPacket.parse(syn, syn.size)!!
        assertEquals(TcpPacket.FLAG_SYN, tcp.flags)
        val rst = TcpPacket.buildRst(tcp)

        val back = TcpPacket.parse(rst, rst.size)!!
        assertEquals(TcpPacket.FLAG_RST or TcpPacket.FLAG_ACK, back.flags)
        assertEquals(443, back.srcPort)
        assertEquals(50001, back.dstPort)
        assertEquals(0x7F000011L, back.ack)
        assertArrayEquals(server, back.srcIp)
        assertEquals(0, NetChecksum.checksum(rst, 0, 20))
        val pseudo = rst.copyOfRange(12, 20) + byteArrayOf(0, 6, 0, 20) + rst.copyOfRange(20, 40)
        assertEquals(0, NetChecksum.checksum(pseudo, 0, pseudo.size))
    }
}
