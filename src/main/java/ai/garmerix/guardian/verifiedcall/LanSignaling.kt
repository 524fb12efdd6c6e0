package ai.garmerix.guardian.verifiedcall

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Local-network (LAN) signalling transport for VerifiedCall:
 *
 *  - Discovery: Android NSD (Bonjour/mDNS) — [NsdManager]. The caller REGISTERS
 *    a service named `GarmerixCall-<roomCode>` ([SERVICE_NAME_PREFIX] + code) and
 *    the receiver DISCOVERS it, so two phones on the same Wi-Fi /
 *    personal-hotspot find each other without typing an IP.
 *  - Transport: one TCP socket carrying newline-delimited JSON, so
 *    [Listener.onConnected]/[Listener.onDisconnected] give a clean
 *    peer-presence signal.
 *
 * Every Wi-Fi / socket / mDNS call here runs inside try/catch so a flaky
 * network degrades to a failed call, never a crash. All state is instance-held,
 * so a fresh [LanSignaling] per call needs no reset.
 */
class LanSignaling(
    context: Context,
    private val listener: Listener
) {

    companion object {
        private const val TAG = "VerifiedCall"

        /** NSD service-type the caller registers and the receiver discovers,
         *  together with the `GarmerixCall-<roomCode>` service name. */
        private const val SERVICE_TYPE = "_bachaocall._tcp."
        private const val SERVICE_NAME_PREFIX = "GarmerixCall-"

        /**
         * Ten seconds for the TCP connect to the resolved host; with no timeout, Socket.connect()
         * could block the connect thread indefinitely.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000
    }

    // ---- context ----
    private val appContext = context.applicationContext
    /**
     * Looked up on first NSD use, so a host() that fails to open its socket never fetches the
     * system service.
     */
    private val nsdManager: NsdManager by lazy {
        appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    }

    // ---- live state (caller/receiver) — all torn down in stop() ----
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var serverSocket: ServerSocket? = null
    private var socket: Socket? = null
    private var writer: PrintWriter? = null
    private var readerThread: Thread? = null
    /**
     * Volatile because stop() writes it on the caller's thread while the accept and read threads
     * check it to tell a deliberate teardown from a real failure.
     */
    @Volatile private var stopped: Boolean = false

    /** Guards against a duplicate `onServiceFound` for the same service
     *  starting a second resolve (and a second TCP socket to the same host). */
    private val resolveInFlight = AtomicBoolean(false)

    /**
     * Caller: open a listening socket on an ephemeral port, register an NSD
     * service advertising this code, then block (on a worker thread) until the
     * receiver connects. The very first peer to connect is adopted; a stray
     * second connector is ignored (single accept).
     */
    fun host(roomCode: String) {
        // Cleared so failures on the worker threads are reported again after an earlier stop() on
        // this instance.
        stopped = false
        val serverSock: ServerSocket
        try {
            // Port 0 lets the OS pick any free port; the chosen port is read back below and
            // advertised through NSD.
            serverSocket = ServerSocket(0)
            serverSock = serverSocket!!
        } catch (t: Throwable) {
            Log.w(TAG, "[VerifiedCall][NSD] could not open listening socket", t)
            listener.onError("Could not open a listening socket on this network: ${t.message}")
            return
        }

        val localPort = serverSock.localPort
        Log.i(TAG, "[VerifiedCall][NSD] hosting room=$roomCode on local port=$localPort")

        // Accept on a worker thread so the caller never blocks its own thread.
        Thread({
            // Ends either with one peer or when stop() closes the server socket, which makes
            // accept() throw.
            acceptOnce(serverSock)
        }, "VerifiedCallAccept").apply { isDaemon = true }.start()

        val serviceInfo = NsdServiceInfo().apply {
            // Must equal the receiver's targetName exactly, e.g. room code "4821" gives
            // "GarmerixCall-4821".
            serviceName = SERVICE_NAME_PREFIX + roomCode
            serviceType = SERVICE_TYPE
            port = localPort
        }
        val regListener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                // Logs the name the system actually registered, which is the name receivers will
                // see.
                Log.i(TAG, "[VerifiedCall][NSD] service registered as \"${info.serviceName}\"")
            }
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "[VerifiedCall][NSD] registration failed errorCode=$errorCode")
                // The listening socket stays open after this; only stop() closes it.
                listener.onError("Could not advertise this call on the local network (error $errorCode).")
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) {
                Log.i(TAG, "[VerifiedCall][NSD] service unregistered")
            }
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "[VerifiedCall][NSD] unregistration failed errorCode=$errorCode")
            }
        }
        registrationListener = regListener
        try {
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, regListener)
        } catch (t: Throwable) {
            Log.w(TAG, "[VerifiedCall][NSD] registerService threw", t)
            listener.onError("NSD registration failed to start: ${t.message}")
        }
    }

    /** Waits for the single incoming peer connection and adopts it. */
    private fun acceptOnce(server: ServerSocket) {
        val incoming = try {
            server.accept()
        } catch (t: Throwable) {
            // A throw after stop() is the expected way out of accept(), so it is not logged.
            if (!stopped) Log.w(TAG, "[VerifiedCall][NSD] accept() failed", t)
            return
        }
        Log.i(TAG, "[VerifiedCall][NSD] peer connected from ${incoming.inetAddress}")
        // accept() is called once, so any later connector is never served and is dropped when the
        // server socket closes.
        attach(incoming)
    }

    /**
     * Receiver: discover `_bachaocall._tcp.` services, resolve the one whose
     * name is `GarmerixCall-<roomCode>` to host:port, then connect a plain TCP
     * socket to the caller.
     */
    fun join(roomCode: String) {
        stopped = false
        val targetName = SERVICE_NAME_PREFIX + roomCode
        Log.i(TAG, "[VerifiedCall][NSD] discovering, looking for service name=\"$targetName\"")

        val discListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.i(TAG, "[VerifiedCall][NSD] discovery started")
            }
            override fun onServiceFound(info: NsdServiceInfo) {
                Log.i(TAG, "[VerifiedCall][NSD] service found: \"${info.serviceName}\"")
                // Other rooms advertising the same service type are ignored here.
                if (info.serviceName == targetName) {
                    resolve(info)
                }
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                Log.i(TAG, "[VerifiedCall][NSD] service lost: \"${info.serviceName}\"")
            }
            override fun onDiscoveryStopped(serviceType: String) {
                Log.i(TAG, "[VerifiedCall][NSD] discovery stopped")
            }
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "[VerifiedCall][NSD] start discovery failed errorCode=$errorCode")
                listener.onError("Could not search the local network for the host (error $errorCode).")
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "[VerifiedCall][NSD] stop discovery failed errorCode=$errorCode")
            }
        }
        discoveryListener = discListener
        try {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discListener)
        } catch (t: Throwable) {
            Log.w(TAG, "[VerifiedCall][NSD] discoverServices threw", t)
            listener.onError("NSD discovery failed to start: ${t.message}")
        }
    }

    /** Resolve a discovered service to a host/port, then open the TCP socket.
     *  Resolve is one-at-a-time so we guard against a double-fire. */
    private fun resolve(info: NsdServiceInfo) {
        // One-resolve guard — drop a second onServiceFound for the same name.
        if (!resolveInFlight.compareAndSet(false, true)) {
            Log.i(TAG, "[VerifiedCall][NSD] resolve already in flight — skipping duplicate onServiceFound")
            return
        }
        val resolveListener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "[VerifiedCall][NSD] resolve failed errorCode=$errorCode")
                // Allow a later onServiceFound to retry.
                resolveInFlight.set(false)
            }
            override fun onServiceResolved(info: NsdServiceInfo) {
                resolveInFlight.set(false)
                val host = info.host?.hostAddress
                Log.i(TAG, "[VerifiedCall][NSD] resolved host=$host port=${info.port}")
                if (host == null) {
                    listener.onError("Resolved the host on the network but got no address.")
                    return
                }
                connect(host, info.port)
            }
        }
        try {
            // resolveService is deprecated on newer API levels; this single-listener form is kept
            // and the warning suppressed.
            @Suppress("DEPRECATION")
            nsdManager.resolveService(info, resolveListener)
        } catch (t: Throwable) {
            // Synchronous throw before any callback could fire — reset the
            // guard so a later duplicate can try again.
            resolveInFlight.set(false)
            Log.w(TAG, "[VerifiedCall][NSD] resolveService threw", t)
        }
    }

    private fun connect(host: String, port: Int) {
        Thread({
            // An unconnected Socket lets connect() take a timeout, which the host/port constructor
            // cannot.
            val sock = Socket()
            try {
                sock.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            } catch (t: Throwable) {
                Log.w(TAG, "[VerifiedCall][NSD] connect to $host:$port failed", t)
                listener.onError("Could not connect to the host on this network: ${t.message}")
                return@Thread
            }
            if (stopped) {
                try { sock.close() } catch (ignored: Throwable) {}
                return@Thread
            }
            Log.i(TAG, "[VerifiedCall][NSD] connected to host $host:$port")
            // Discovery has done its job — stop searching once joined.
            stopDiscoveryOnly()
            // attach() runs on this connect thread, so onConnected fires off the main thread.
            attach(sock)
        }, "VerifiedCallConnect").apply { isDaemon = true }.start()
    }

    /** Adopt a connected socket: open the writer, fire onConnected, start the
     *  newline-delimited-JSON read loop. */
    private fun attach(s: Socket) {
        socket = s
        writer = try {
            // autoFlush makes each println() go out at once, so every message is sent as soon as
            // it is written.
            PrintWriter(s.getOutputStream(), /* autoFlush */ true)
        } catch (t: Throwable) {
            Log.w(TAG, "[VerifiedCall][NSD] could not open socket writer", t)
            // With no writer, send() drops every message, yet onConnected below still fires.
            null
        }
        // Called on the accept or connect worker thread, before the read loop starts.
        listener.onConnected()

        readerThread = Thread({
            val reader = try {
                BufferedReader(InputStreamReader(s.getInputStream()))
            } catch (t: Throwable) {
                Log.w(TAG, "[VerifiedCall][NSD] could not open socket reader", t)
                if (!stopped) listener.onDisconnected("Connection failed: ${t.message}")
                return@Thread
            }
            try {
                // readLine() returns null when the peer closes the stream; a blocked readLine()
                // throws when stop() closes the socket.
                var line: String? = null
                while (!stopped && reader.readLine().also { line = it } != null) {
                    val l = line ?: break
                    // Stray empty lines between messages are skipped rather than parsed.
                    if (l.isBlank()) continue
                    val json = try {
                        JSONObject(l)
                    } catch (t: Throwable) {
                        // One unparseable line is dropped and the loop keeps reading, so a bad
                        // message never ends the connection.
                        Log.w(TAG, "[VerifiedCall][NSD] malformed message dropped: $l", t)
                        continue
                    }
                    // Delivered on the read thread, one call per line in arrival order.
                    listener.onMessage(json)
                }
            } catch (t: Throwable) {
                if (!stopped) Log.w(TAG, "[VerifiedCall][NSD] read loop error", t)
            }
            // A local stop() does not report the peer as gone.
            if (!stopped) {
                Log.i(TAG, "[VerifiedCall][NSD] connection closed by peer or network")
                listener.onDisconnected("The other phone disconnected.")
            }
        }, "VerifiedCallRead").apply { start() }
    }

    fun send(json: JSONObject) {
        val out = writer
        if (out == null) {
            Log.w(TAG, "[VerifiedCall][NSD] send() with no active connection — dropped: ${json.optString("type")}")
            return
        }
        try {
            // println() adds the line terminator; JSONObject.toString() escapes newlines inside
            // strings, so one message is always one line. PrintWriter reports I/O errors through
            // checkError() rather than throwing.
            out.println(json.toString())
        } catch (t: Throwable) {
            Log.w(TAG, "[VerifiedCall][NSD] send failed", t)
        }
    }

    private fun stopDiscoveryOnly() {
        // Nulling first makes a second call, from the connect thread or stop(), a no-op.
        val d = discoveryListener ?: return
        discoveryListener = null
        try {
            nsdManager.stopServiceDiscovery(d)
        } catch (t: Throwable) {
            Log.w(TAG, "[VerifiedCall][NSD] stopServiceDiscovery threw", t)
        }
    }

    /** Tear everything down: stop discovery, unregister the service, close the
     *  sockets. Safe to call more than once. */
    fun stop() {
        Log.i(TAG, "[VerifiedCall][NSD] stop() — tearing down signaling")
        // Set before the closes below so the threads they wake see it and stay silent.
        stopped = true
        stopDiscoveryOnly()
        registrationListener?.let {
            // Cleared before unregistering so a repeated stop() never unregisters twice.
            registrationListener = null
            try {
                nsdManager.unregisterService(it)
            } catch (t: Throwable) {
                Log.w(TAG, "[VerifiedCall][NSD] unregisterService threw", t)
            }
        }
        // Closing the server socket unblocks a pending accept(); closing the peer socket unblocks
        // a pending readLine().
        try { serverSocket?.close() } catch (ignored: Throwable) {}
        serverSocket = null
        try { writer?.close() } catch (ignored: Throwable) {}
        writer = null
        try { socket?.close() } catch (ignored: Throwable) {}
        socket = null
        // The read thread is not joined; it exits once its blocked read throws.
        readerThread = null
    }

    /** Callbacks raised as the LAN connection evolves. */
    interface Listener {
        /** The peer is connected and messages can now flow. */
        fun onConnected()

        /** One decoded message arrived from the peer. */
        fun onMessage(json: JSONObject)

        /** The peer dropped or the connection closed. */
        fun onDisconnected(reason: String)

        /** Something went wrong that the user should hear about. */
        fun onError(message: String)
    }
}
