// Stand-in for the panel's web server, which can't be had here. It serves the two endpoints that
// ExpirySqlApi calls, /clientesCRM/api/mobile/expiring_0_3.php and /api/mobile/expiring_0_3.php,
// and answers {"ok":true,"count_0_3":N}, where N is the number of clients in the given file whose
// expiry date is 0 to 3 days from today. The file has one client a line, "name,yyyy-MM-dd", and is
// read again on every request; blank lines and lines starting with # are skipped.
//
// The app's URLs stay as written; settings of the run point the panel's host at this machine. The
// stand-in listens on localhost as an HTTPS proxy: it answers CONNECT to the panel's host, then
// speaks TLS itself with the certificate in stubs/panel-api.p12 (vendor-app.example, password
// "standin"). So the JVM runs with https.proxyHost=localhost, https.proxyPort=<its port> and
// javax.net.ssl.trustStore=stubs/panel-api.p12. Start it by hand with
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.PanelApiStandInKt -Dexec.args="clients.csv 8443"
package stubs

import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

class PanelApiStandIn(
    private val clients: File,
    port: Int = 0,
    /** Paths that answer 503, as an endpoint that is down would. */
    private val unavailable: Set<String> = emptySet(),
    keyStore: File = File("stubs/panel-api.p12"),
) : Closeable {
    data class Request(val path: String, val headers: Map<String, String>)

    /** Every request served, in order, with its headers (names lowercased). */
    val requests = CopyOnWriteArrayList<Request>()

    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    private val tls: SSLContext = SSLContext.getInstance("TLS").apply {
        val password = "standin".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        init(keys.keyManagers, null, null)
    }

    fun start(): PanelApiStandIn {
        Thread {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                Thread { socket.use { serveTunnel(it) } }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
        return this
    }

    override fun close() = server.close()

    private fun serveTunnel(socket: Socket) {
        val (requestLine) = readHead(socket.getInputStream())
        val parts = requestLine.split(" ")
        if (parts.size < 2 || parts[0] != "CONNECT") {
            socket.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        socket.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
        val host = parts[1].substringBefore(':')
        val secure = tls.socketFactory.createSocket(socket, host, socket.port, true) as SSLSocket
        secure.useClientMode = false
        secure.use { serveHttp(it) }
    }

    private fun serveHttp(socket: Socket) {
        val (requestLine, headers) = readHead(socket.getInputStream())
        val path = requestLine.split(" ").getOrElse(1) { "/" }.substringBefore('?')
        requests += Request(path, headers)
        val (status, body) = when {
            path in unavailable -> "503 Service Unavailable" to """{"ok":false}"""
            path in ENDPOINTS -> "200 OK" to """{"ok":true,"count_0_3":${countExpiring0To3()}}"""
            else -> "404 Not Found" to """{"ok":false}"""
        }
        val bytes = body.toByteArray()
        val head = "HTTP/1.1 $status\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        socket.getOutputStream().apply { write(head.toByteArray()); write(bytes); flush() }
    }

    private fun countExpiring0To3(): Int {
        val today = LocalDate.now()
        return clients.readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .count { ChronoUnit.DAYS.between(today, LocalDate.parse(it.substringAfterLast(',').trim())) in 0..3 }
    }

    /** Reads the request line and headers byte by byte, so nothing after them is consumed. */
    private fun readHead(input: InputStream): Pair<String, Map<String, String>> {
        fun line(): String {
            val out = StringBuilder()
            while (true) {
                val c = input.read()
                if (c == -1 || c == '\n'.code) return out.toString().trimEnd('\r')
                out.append(c.toChar())
            }
        }
        val requestLine = line()
        val headers = generateSequence { line().ifEmpty { null } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        return requestLine to headers
    }

    companion object {
        val ENDPOINTS = setOf("/clientesCRM/api/mobile/expiring_0_3.php", "/api/mobile/expiring_0_3.php")
    }
}

fun main(args: Array<String>) {
    val api = PanelApiStandIn(File(args[0]), args.getOrNull(1)?.toInt() ?: 8443).start()
    println("Panel API stand-in on localhost:${api.port}, clients from ${args[0]}")
    Thread.currentThread().join()
}
