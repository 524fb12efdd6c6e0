package ai.garmerix.guardian.auth

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** Test server on this machine's loopback: each request goes to [handler], which answers (code, body). */
class LocalHttpServer(private val handler: (HttpExchange, String) -> Pair<Int, String>) : AutoCloseable {
    val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(requests) { requests += "${ex.requestMethod} ${ex.requestURI.path}" }
            val (code, out) = handler(ex, body)
            val bytes = out.toByteArray()
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        start()
    }
    val baseUrl: String get() = "http://${server.address.hostString}:${server.address.port}"
    override fun close() = server.stop(0)
}
