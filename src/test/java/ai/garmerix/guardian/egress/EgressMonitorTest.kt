package ai.garmerix.guardian.egress

import android.content.Intent
import android.os.ParcelFileDescriptor
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EgressMonitorTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // The TUN is a plain file here: whatever the service writes back into the tunnel lands in it.
    private val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
    private val service = Robolectric.buildService(EgressMonitorVpnService::class.java).create().get()

    @Before
    fun setUp() {
        EgressRepository.clearSession()
        EgressRepository.blockedDomains.value.forEach(EgressRepository::unblockDomain)
        EgressRepository.setTunnelState(TunnelState.STOPPED)
        EgressMonitorVpnService::class.java.getDeclaredField("tunFd").apply { isAccessible = true }
            .set(service, ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE))
    }

    // IPv4 packet from the tunnel address to this machine's loopback, so a relay never leaves it.
    private fun ipv4(protocol: Int, payload: ByteArray): ByteArray {
        val out = ByteArray(20 + payload.size)
        out[0] = 0x45
        out[2] = (out.size ushr 8).toByte(); out[3] = out.size.toByte()
        out[8] = 64; out[9] = protocol.toByte()
        byteArrayOf(10, 233.toByte(), 0, 1).copyInto(out, 12)
        byteArrayOf(127, 0, 0, 1).copyInto(out, 16)
        payload.copyInto(out, 20)
        return out
    }

    private fun dnsQuery(name: String): ByteArray {
        val qname = name.split('.').fold(byteArrayOf()) { acc, l -> acc + byteArrayOf(l.length.toByte()) + l.toByteArray() }
        val dns = byteArrayOf(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0) + qname + byteArrayOf(0, 0, 1, 0, 1)
        return ipv4(17, byteArrayOf(0xC3.toByte(), 0x50, 0, 53, 0, (8 + dns.size).toByte(), 0, 0) + dns)
    }

    private fun tcp(flags: Int): ByteArray =
        ipv4(6, ByteArray(20).also { it[1] = 80; it[3] = 0x50; it[12] = 0x50; it[13] = flags.toByte() })

    private fun handle(packet: ByteArray) {
        EgressMonitorVpnService::class.java
            .getDeclaredMethod("handlePacket", ByteArray::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .invoke(service, packet, packet.size)
    }

    @Test
    fun lookupsAreListedAndBlocksFromTheScreenAreAnsweredNxDomain() {
        // An allowed lookup is relayed on a protect()-ed socket, which Robolectric cannot give:
        // the domain starts blocked, and the screen unblocks and blocks it again.
        EgressRepository.blockDomain("tracker.example.com")
        EgressRepository.setTunnelState(TunnelState.RUNNING)
        handle(dnsQuery("Tracker.Example.com"))
        assertEquals(3, tun.readBytes()[31].toInt() and 0x0F) // RCODE NXDOMAIN

        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { EgressMonitorScreen(onStartRequested = {}, onStopRequested = {}) }
        val list = compose.onNode(hasScrollAction())
        list.performScrollToNode(hasText("tracker.example.com"))
        compose.onNodeWithText("uid 0").assertExists() // the owner uid Robolectric reports
        compose.onNodeWithText("1×").assertExists()

        list.performScrollToNode(hasText("Unblock domain"))
        compose.onNodeWithText("Unblock domain").performClick()
        assertFalse(EgressRepository.isDomainBlocked("tracker.example.com"))
        compose.onNodeWithText("Block domain").performClick()
        assertTrue(EgressRepository.isDomainBlocked("tracker.example.com"))

        val before = tun.length().toInt()
        handle(dnsQuery("tracker.example.com"))
        val reply = tun.readBytes().copyOfRange(before, tun.length().toInt())
        assertEquals(0x1234, ((reply[28].toInt() and 0xFF) shl 8) or (reply[29].toInt() and 0xFF))
        assertEquals(3, reply[31].toInt() and 0x0F)
        assertEquals(2, EgressRepository.blockedQueryCount.value)
        list.performScrollToNode(hasText("2×"))
    }

    @Test
    fun onlyABareSynIsAnsweredWithRst() {
        handle(tcp(0x12)) // SYN+ACK: dropped
        assertEquals(0L, tun.length())
        handle(tcp(0x02))
        val rst = tun.readBytes()
        assertEquals(6, rst[9].toInt())
        assertTrue((rst[33].toInt() and 0x04) != 0)
    }

    @Test
    fun errorStateShowsTheErrorAndRetryStartsAgain() {
        var starts = 0
        EgressRepository.setTunnelState(TunnelState.ERROR, "VPN interface could not be established")
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { EgressMonitorScreen(onStartRequested = { starts++ }, onStopRequested = {}) }
        val list = compose.onNode(hasScrollAction())
        list.performScrollToNode(hasText("VPN interface could not be established"))
        list.performScrollToNode(hasText("Try again"))
        compose.onNodeWithText("Try again").performClick()
        assertEquals(1, starts)
    }

    @Test
    fun aReaderThatEndedIsRebuiltOnTheNextStartAndAFailedStartKeepsItsReason() {
        // The monitor ran, and its reader met the end of the tunnel.
        val field = { name: String -> EgressMonitorVpnService::class.java.getDeclaredField(name).apply { isAccessible = true } }
        (field("running").get(service) as AtomicBoolean).set(true)
        val readLoop = EgressMonitorVpnService::class.java
            .getDeclaredMethod("readLoop", ParcelFileDescriptor::class.java).apply { isAccessible = true }
        val reader = Thread { readLoop.invoke(service, ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_ONLY)) }
        reader.start()
        reader.join()
        field("readerThread").set(service, reader)
        EgressRepository.setTunnelState(TunnelState.RUNNING)

        // Started again: this machine gives the monitor no DNS server, and the service stops itself.
        service.onStartCommand(Intent(), 0, 1)
        service.onDestroy()
        assertEquals(TunnelState.ERROR, EgressRepository.tunnelState.value)
        assertTrue(EgressRepository.lastError.value!!.contains("DNS servers"))
    }
}
