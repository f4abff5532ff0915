// Stand-ins for the servers the app talks to, which can't be had here: the app's release server
// (ReleaseServer), the TMDB API with its alternative host metadata-proxy.example and its image hosts
// image.tmdb.org and imagetmdb.com (TmdbServer), the VPN profile hosts (ProfileServer), the torrent
// trackers and search servers (TrackerServer) and an HTTP proxy (ProxyServer). They run on loopback
// addresses that the run's hosts file (stubs/server/hosts, -Djdk.net.hosts.file) gives the servers'
// names, and answer from a small data set (stubs/server/data/catalog.json): lists, search, paging
// and filters are worked out from it.
package ru.rentaza.num.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandIns {
    /** The data set, as the stand-ins read it. */
    val catalog: JsonObject by lazy {
        Gson().fromJson(File(baseDir, "stubs/server/data/catalog.json").readText(), JsonObject::class.java)
    }

    private val baseDir: File
        get() = File(System.getProperty("standin.basedir") ?: ".")

    /**
     * Requests the stand-ins have answered, newest last ("host path?query"). Kept in the system
     * properties, so every class loader of the JVM (Robolectric has one per sandbox) sees one list.
     */
    @Suppress("UNCHECKED_CAST")
    val requests: MutableList<String>
        get() = System.getProperties().computeIfAbsent("standin.requests") {
            java.util.concurrent.CopyOnWriteArrayList<String>()
        } as MutableList<String>

    @Volatile
    private var started = false

    /**
     * How the stand-ins answer [path] for now: null as usual, "missing" (404), "broken" (a JSON body
     * cut off), "cut" (a body of no stated length, the connection closing halfway through it) or
     * "moved" (a redirect to another host, as a blocking provider answers). Set by a test through the
     * system property standin.fault ("path=kind", a path ending in * covering those it begins), which
     * every class loader sees.
     */
    fun fault(path: String): String? = System.getProperty("standin.fault")?.takeIf {
        val key = it.substringBefore('=')
        key == path || key.endsWith("*") && path.startsWith(key.dropLast(1))
    }?.substringAfter('=')

    /** Starts every stand-in once per JVM. */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        serve(http("127.0.0.3", 80), ReleaseServer::handle)
        serve(https("127.0.0.3", 443), ReleaseServer::handle)
        serve(https("127.0.0.2", 443), TmdbServer::handle)
        serve(https("127.0.0.4", 443), ProfileServer::handle)
        serve(http("127.0.0.5", 80), TrackerServer::handle)
        serve(http("127.0.0.5", 8090), TrackerServer::handle)
        serve(https("127.0.0.5", 443), TrackerServer::handle)
        ProxyServer.start(InetAddress.getByName("127.0.0.5"))
        serve(https("127.0.0.4", 8443), ProfileServer::handle)
    }

    private fun http(ip: String, port: Int): HttpServer? = try {
        HttpServer.create(InetSocketAddress(InetAddress.getByName(ip), port), 16)
    } catch (e: BindException) {
        null // another class loader of this JVM already serves it
    }

    private fun https(ip: String, port: Int): HttpServer? = try {
        HttpsServer.create(InetSocketAddress(InetAddress.getByName(ip), port), 16).apply { httpsConfigurator = HttpsConfigurator(sslContext()) }
    } catch (e: BindException) {
        null
    }

    private fun sslContext(): SSLContext {
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(File(baseDir, "target/standin/server.p12")).use { store.load(it, "standin".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(store, "standin".toCharArray())
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun serve(server: HttpServer?, handler: (Request) -> Response) {
        server ?: return
        server.createContext("/") { exchange ->
            val request = Request(exchange)
            requests += "${request.host} ${exchange.requestURI}"
            val response = if (fault(request.path) == "moved") Response(302, "text/plain", ByteArray(0), "http://blocked.example/") else try {
                handler(request)
            } catch (e: Exception) {
                Response(500, "text/plain", (e.message ?: e.toString()).toByteArray())
            }
            exchange.responseHeaders.add("Content-Type", response.type)
            response.location?.let { exchange.responseHeaders.add("Location", it) }
            val head = exchange.requestMethod == "HEAD"
            // A cut body goes out with no length (chunked), and the connection closes halfway through it.
            exchange.sendResponseHeaders(response.code, if (head || response.body.isEmpty()) -1 else if (response.cut) 0 else response.body.size.toLong())
            if (response.cut) {
                exchange.responseBody.write(response.body, 0, response.body.size / 2)
                exchange.responseBody.flush()
                throw java.io.IOException("cut") // the server then closes the connection, with the body unended
            }
            if (!head && response.body.isNotEmpty()) exchange.responseBody.use { it.write(response.body) }
            exchange.close()
        }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.start()
    }

    /** A PNG of one colour, its hue taken from [seed], so every image path has its own. */
    fun png(width: Int, height: Int, seed: String, saturation: Float, brightness: Float): Response {
        val image = java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = java.awt.Color(java.awt.Color.HSBtoRGB((seed.hashCode() and 0xffff) / 65535f, saturation, brightness))
        g.fillRect(0, 0, width, height)
        g.dispose()
        val out = java.io.ByteArrayOutputStream()
        javax.imageio.ImageIO.write(image, "png", out)
        return Response(200, "image/png", out.toByteArray())
    }

    class Request(exchange: HttpExchange) {
        val host: String = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val path: String = exchange.requestURI.path
        private val rawQuery: String = exchange.requestURI.rawQuery ?: ""
        val query: Map<String, String> = query("UTF-8")

        /** The query's parameters, decoded from [charset] (megapeer's forms send windows-1251). */
        fun query(charset: String): Map<String, String> = rawQuery.split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), charset) to URLDecoder.decode(it.substringAfter('='), charset) }
    }

    class Response(val code: Int, val type: String, val body: ByteArray, val location: String? = null, val cut: Boolean = false) {
        companion object {
            fun json(value: Any, code: Int = 200) = Response(code, "application/json; charset=utf-8", Gson().toJson(value).toByteArray())
            fun missing() = Response(404, "text/plain", "not found".toByteArray())
            fun notFound() = json(mapOf("status_code" to 34, "status_message" to "The resource you requested could not be found."), 404)
        }
    }
}
