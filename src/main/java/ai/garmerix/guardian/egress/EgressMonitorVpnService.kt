package ai.garmerix.guardian.egress

import ai.garmerix.guardian.storage.SecurePrefs
import ai.garmerix.guardian.telemetry.TelemetryClient
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * VpnService that implements a DNS observation tunnel.
 *
 * How it works:
 *   - A TUN interface is created with routes for the active network's IPv4 DNS
 *     servers only (discovered from its LinkProperties). No default route is set.
 *   - Outbound DNS (UDP/53) is observed: the domain is parsed, the owning app is
 *     identified (API 29+), and EgressRepository is updated. Domain- or app-level
 *     blocks are enforced by replying with NXDOMAIN instead of forwarding upstream.
 *   - A TCP SYN entering the TUN is answered with a TCP RST.
 *   - Allowed UDP traffic is relayed upstream through a socket that has been
 *     protect()-ed so it does not recursively enter the TUN.
 */
class EgressMonitorVpnService : VpnService() {

    companion object {
        private const val TAG = "EgressMonitor"
        private const val TUN_ADDRESS = "10.233.0.1"
        const val ACTION_STOP = "ai.garmerix.guardian.egress.STOP"
    }

    private val running = AtomicBoolean(false)
    private var tunFd: ParcelFileDescriptor? = null
    private var workerPool: ExecutorService? = null
    private var readerThread: Thread? = null
    private val writeLock = Any()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand action=${intent?.action}")
        if (intent?.action == ACTION_STOP) {
            stopMonitor()
            stopSelf()
            // Not sticky, so the system does not recreate the service after an explicit stop.
            return START_NOT_STICKY
        }
        // Any intent other than ACTION_STOP, including the null intent of a sticky restart, starts
        // or keeps the monitor.
        startMonitor()
        return START_STICKY
    }

    private fun startMonitor() {
        // A second start command while the tunnel is up is ignored, so only one TUN and reader
        // thread exist at a time. A reader that has ended on its own is rebuilt.
        if (running.get() && readerThread?.isAlive == true) return
        EgressRepository.setTunnelState(TunnelState.STARTING)

        try {
            val dnsServers = discoverDnsServers()
            Log.i(TAG, "discovered DNS servers: ${dnsServers.map { it.hostAddress }}")
            if (dnsServers.isEmpty()) {
                EgressRepository.setTunnelState(
                    TunnelState.ERROR,
                    "Could not read the active network's DNS servers — nothing to monitor."
                )
                stopSelf()
                return
            }

            val builder = Builder()
                .setSession("Garmerix.AI Network Monitor")
                .addAddress(TUN_ADDRESS, 32)
                .setMtu(1500)
            // In blocking mode, read() in readLoop waits for a packet instead of returning at
            // once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setBlocking(true)
            }
            // Only /32 routes to the DNS servers are added, so only traffic addressed to those
            // servers enters the TUN and everything else bypasses it.
            dnsServers.forEach { server ->
                val addr = server.hostAddress ?: return@forEach
                builder.addRoute(addr, 32)
                builder.addDnsServer(addr)
            }

            val fd = builder.establish()
            if (fd == null) {
                Log.e(TAG, "builder.establish() returned null")
                EgressRepository.setTunnelState(
                    TunnelState.ERROR,
                    "VPN interface could not be established (permission not granted?)."
                )
                stopSelf()
                return
            }
            // tunFd is set before the reader starts, so writeToTun has a descriptor for the first
            // replies.
            tunFd = fd
            // Every packet read from the TUN is handed to a worker (see readLoop), so
            // several lookups can be handled concurrently.
            workerPool = Executors.newFixedThreadPool(6)

            // running must be true before the reader thread starts, or readLoop's while condition
            // exits immediately.
            running.set(true)
            EgressRepository.setTunnelState(TunnelState.RUNNING)
            Log.i(TAG, "tunnel established, fd=$fd")

            TelemetryClient.send(
                applicationContext,
                "monitor_started",
                SecurePrefs.getUserId(applicationContext)
            )

            val thread = Thread({ readLoop(fd) }, "egress-monitor-reader")
            thread.start()
            readerThread = thread
        } catch (e: Exception) {
            Log.e(TAG, "startMonitor failed", e)
            EgressRepository.setTunnelState(TunnelState.ERROR, "Failed to start monitor: ${e.message}")
            stopSelf()
        }
    }

    private fun discoverDnsServers(): List<InetAddress> {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return emptyList()
        val activeNetwork = cm.activeNetwork ?: return emptyList()
        val linkProps = cm.getLinkProperties(activeNetwork) ?: return emptyList()
        return linkProps.dnsServers.filterIsInstance<Inet4Address>()
    }

    private fun readLoop(fd: ParcelFileDescriptor) {
        val input = FileInputStream(fd.fileDescriptor)
        // The buffer is far larger than the 1500-byte MTU, so one read always fits a whole packet.
        val buf = ByteArray(32767)
        Log.i(TAG, "readLoop starting")
        try {
            while (running.get()) {
                val len = input.read(buf)
                // Tolerate empty reads; a negative result ends the loop.
                if (len == 0) continue
                if (len < 0) {
                    Log.w(TAG, "read() returned $len — breaking readLoop")
                    break
                }
                // Each TUN read is a single whole IP packet, so it is handed to its own worker.
                val packet = buf.copyOf(len)
                val pool = workerPool
                if (pool != null) pool.execute { handlePacket(packet, len) }
                else Log.w(TAG, "workerPool is null, dropping packet len=$len")
            }
            Log.i(TAG, "readLoop exited normally, running=${running.get()}")
        } catch (e: Exception) {
            Log.e(TAG, "readLoop exception, running=${running.get()}", e)
            // stopMonitor clears running before closing the fd, so the exception caused by a
            // deliberate stop is not reported as an error.
            if (running.get()) EgressRepository.setTunnelState(
                TunnelState.ERROR,
                "Monitor stopped unexpectedly: ${e.message}"
            )
        } finally {
            try { input.close() } catch (_: Exception) {}
        }
    }

    private fun handlePacket(buf: ByteArray, length: Int) {
        try {
            // IP protocol numbers: 6 is TCP and 17 is UDP. Any other protocol is dropped.
            val proto = DnsPacket.protocol(buf, length) ?: return
            if (proto == DnsPacket.PROTOCOL_TCP) {
                handleStrayTcp(buf, length)
                return
            }
            if (proto != DnsPacket.PROTOCOL_UDP) return
            val parsed = DnsPacket.parseUdp(buf, length) ?: return
            // UDP to a DNS server on a port other than 53 is relayed without being recorded or
            // checked against block lists.
            if (parsed.dstPort != 53) {
                relayUdp(buf, length, parsed)
                return
            }
            handleDnsQuery(buf, length, parsed)
        } catch (e: Exception) {
            Log.e(TAG, "handlePacket error", e)
        }
    }

    private fun handleStrayTcp(buf: ByteArray, length: Int) {
        val tcp = TcpPacket.parse(buf, length) ?: return
        // TCP flag bits: 0x02 is SYN and 0x10 is ACK. Only a bare SYN gets a RST; other TCP
        // segments are dropped silently.
        val isSyn = (tcp.flags and TcpPacket.FLAG_SYN) != 0
        val isAck = (tcp.flags and TcpPacket.FLAG_ACK) != 0
        if (isSyn && !isAck) {
            writeToTun(TcpPacket.buildRst(tcp))
        }
    }

    private fun handleDnsQuery(buf: ByteArray, length: Int, parsed: DnsPacket.ParsedUdp) {
        // domain can be null. Such a query is not recorded but can still be blocked by uid.
        val domain = DnsPacket.parseQueryName(buf, parsed.payloadOffset, length)
        val (uid, attribution) = resolveOwner(parsed)
        val (packageName, appLabel) = resolveApp(uid)

        if (domain != null) {
            EgressRepository.record(uid, packageName, appLabel, domain, attribution)
        }

        // uid -1 never matches isUidBlocked, so unattributed queries can only be blocked by
        // domain.
        val shouldBlock = (domain != null && EgressRepository.isDomainBlocked(domain))
            || EgressRepository.isUidBlocked(uid)

        if (shouldBlock) {
            EgressRepository.recordBlockedQuery()
            writeToTun(DnsPacket.buildNxDomainResponse(buf, length, parsed))
        } else {
            relayUdp(buf, length, parsed)
        }
    }

    private fun resolveOwner(parsed: DnsPacket.ParsedUdp): Pair<Int, AttributionQuality> {
        // getConnectionOwnerUid exists only from API 29, so older devices report every query as
        // uid -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return -1 to AttributionQuality.UNSUPPORTED_SDK
        }
        return try {
            val cm = getSystemService(ConnectivityManager::class.java)
                ?: return -1 to AttributionQuality.UNKNOWN_APP
            val uid = cm.getConnectionOwnerUid(
                OsConstants.IPPROTO_UDP,
                InetSocketAddress(parsed.srcIp, parsed.srcPort),
                InetSocketAddress(parsed.dstIp, parsed.dstPort)
            )
            // A negative uid means no owning socket was found.
            if (uid < 0) -1 to AttributionQuality.UNKNOWN_APP else uid to AttributionQuality.CONFIRMED
        } catch (_: Exception) {
            -1 to AttributionQuality.UNKNOWN_APP
        }
    }

    private fun resolveApp(uid: Int): Pair<String?, String> {
        if (uid < 0) return null to "Unknown app"
        return try {
            // A shared uid can map to several packages. Only the first is used for the name and
            // label.
            val pkg = packageManager.getPackagesForUid(uid)?.firstOrNull()
            val label = if (pkg != null) {
                packageManager.getApplicationInfo(pkg, 0).loadLabel(packageManager).toString()
            } else {
                "uid $uid"
            }
            pkg to label
        } catch (_: Exception) {
            null to "uid $uid"
        }
    }

    /**
     * Forwards an allowed UDP packet (DNS or otherwise) to its real destination and
     * writes any response back into the TUN. MUST protect() its socket so the send
     * itself does not recursively re-enter the TUN via the VPN's routes.
     */
    private fun relayUdp(buf: ByteArray, length: Int, parsed: DnsPacket.ParsedUdp) {
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket()
            // protect() must come before send. Otherwise the packet to the DNS server address
            // would follow the VPN's /32 route back into the TUN.
            protect(socket)
            // The timeout bounds how long a worker is held. With six workers, six silent upstreams
            // stall all other packets for up to 4 s.
            socket.soTimeout = 4000
            val payload = buf.copyOfRange(parsed.payloadOffset, length)
            socket.send(DatagramPacket(payload, payload.size, parsed.dstIp, parsed.dstPort))
            val respBuf = ByteArray(4096)
            val resp = DatagramPacket(respBuf, respBuf.size)
            // Only the first reply datagram is relayed. Any later ones are never read.
            socket.receive(resp)
            // Source and destination are swapped, so the reply appears to come from the server to
            // the querying socket.
            val responsePacket = DnsPacket.buildRelayedResponse(
                respBuf, resp.length, parsed.dstIp, parsed.dstPort, parsed.srcIp, parsed.srcPort
            )
            writeToTun(responsePacket)
        } catch (_: Exception) {
            // UDP is best-effort; a failed or timed-out relay is dropped.
        } finally {
            socket?.close()
        }
    }

    /**
     * FileOutputStream references fd, which is closed from another thread by
     * stopMonitor(). Several worker threads can write at once, so writes are
     * serialized via [writeLock] to avoid interleaving TUN packets.
     */
    private fun writeToTun(packet: ByteArray) {
        // After stopMonitor clears tunFd, pending replies are dropped here.
        val fd = tunFd ?: return
        synchronized(writeLock) {
            try {
                FileOutputStream(fd.fileDescriptor).write(packet)
            } catch (_: Exception) {
                // FD may have been closed mid-write; best-effort only.
            }
        }
    }

    private fun stopMonitor() {
        // running is cleared first, so the reader treats the fd-close exception as a normal stop.
        running.set(false)
        // Closing the TUN fd is what unblocks the reader's pending read().
        try { tunFd?.close() } catch (_: Exception) {}
        tunFd = null
        readerThread?.interrupt()
        readerThread = null
        // shutdownNow interrupts workers, including any waiting in relayUdp's receive().
        workerPool?.shutdownNow()
        workerPool = null
        // setTunnelState with no error also clears lastError, so an ERROR state is kept: a failed
        // start stops the service, and its reason stays on screen.
        if (EgressRepository.tunnelState.value != TunnelState.ERROR) EgressRepository.setTunnelState(TunnelState.STOPPED)
    }

    override fun onDestroy() {
        stopMonitor()
        super.onDestroy()
    }

    override fun onRevoke() {
        // User revoked VPN consent from system settings — shut down cleanly.
        stopMonitor()
        stopSelf()
        super.onRevoke()
    }
}
