// Stand-in for an HTTP proxy a user may set (proxy_host, proxy_port, proxy_user, proxy_pass): it
// asks for Basic credentials and tunnels CONNECT requests to the host they name, as resolved on
// this machine, when that is a loopback address (127.0.0.0/8, where the stand-ins listen); it
// refuses any other.
package ru.rentaza.num.standin

import java.io.InputStream
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import kotlin.concurrent.thread

object ProxyServer {
    const val PORT = 3128
    const val USER = "standin"
    const val PASSWORD = "proxy-pass"

    fun start(address: InetAddress) {
        val server = try {
            ServerSocket(PORT, 16, address)
        } catch (e: BindException) {
            return // another class loader of this JVM already serves it
        }
        thread(isDaemon = true) {
            while (true) server.accept().let { client -> thread(isDaemon = true) { client.use { serve(it) } } }
        }
    }

    /** The request line and headers, up to the empty line. */
    private fun head(input: InputStream): List<String> {
        val out = StringBuilder()
        while (!out.endsWith("\r\n\r\n")) out.append(input.read().takeIf { it >= 0 }?.toChar() ?: break)
        return out.split("\r\n").filter { it.isNotEmpty() }
    }

    private fun serve(client: Socket) {
        val lines = head(client.getInputStream())
        val (method, target) = lines.firstOrNull()?.split(" ")?.takeIf { it.size >= 2 } ?: return
        val auth = lines.firstOrNull { it.startsWith("Proxy-Authorization:", true) }?.substringAfter(':')?.trim()
        val out = client.getOutputStream()
        if (auth != "Basic " + Base64.getEncoder().encodeToString("$USER:$PASSWORD".toByteArray())) {
            out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"standin\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        if (method != "CONNECT") {
            out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        StandIns.requests += "proxy CONNECT $target"
        val address = runCatching { InetAddress.getByName(target.substringBeforeLast(':')) }.getOrNull()
        if (address == null || address.address.size != 4 || address.address[0] != 127.toByte()) {
            out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        Socket(address, target.substringAfterLast(':').toInt()).use { upstream ->
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            val up = thread(isDaemon = true) {
                runCatching { client.getInputStream().copyTo(upstream.getOutputStream()) }
                runCatching { upstream.shutdownOutput() }
            }
            runCatching { upstream.getInputStream().copyTo(out) }
            runCatching { client.shutdownOutput() }
            up.join(5000)
        }
    }
}
