/*
 * Builds OkHttp clients and the DNS resolvers they use. createClient takes timeouts from
 * HttpClientConfig, adds a proxy when the stored network mode is "proxy", picks a resolver by
 * mode, and can add retry and logging interceptors. Every client shares one connection pool. Each
 * resolver is layered: a base lookup (DNS-over-HTTPS with a fallback, or a system lookup filtered
 * against IP lists) sits inside a timeout, then optional monitoring, then an optional TTL cache.
 * initIPList fills the blocked and allowed IP sets. Custom resolvers hold these same set objects,
 * so a reload changes filtering for clients that already exist.
 */
package ru.rentaza.num.app

import android.util.Log
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.pow
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.dnsoverhttps.DnsOverHttps
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.content.ContentHttp
import ru.rentaza.num.utils.Prefs

object OkHttpClientFactory {

    private const val QUAD9_DNS_URL = "https://dns.quad9.net/dns-query"
    private const val DEFAULT_CONNECTION_POOL_SIZE = 10
    private const val DEFAULT_KEEP_ALIVE_MINUTES = 2L
    /**
     * 5 * 60 * 1000 = 300000 ms. CachedDns counts an entry as fresh while its age is below this
     * value.
     */
    private const val DEFAULT_DNS_CACHE_TTL_MS = 5 * 60 * 1000L // 5 минут
    /**
     * This is the total number of attempts, not the number of extra attempts. With 2, a request is
     * sent at most twice.
     */
    private const val DEFAULT_RETRY_COUNT = 2

    // Переменные для режимов отладки
    internal var debugMode = false
    /**
     * When set, CachedDns logs its own messages, and createClient also turns on the logging
     * interceptor and DNS monitoring.
     */
    internal var dnsCacheDebug = false

    /**
     * These are literal addresses, so getByName parses them without a network lookup. NUMCustomDNS
     * uses them only when filtering leaves an image-host lookup with no addresses.
     */
    private val STATIC_IMAGE_IPS = arrayOf(
        InetAddress.getByName("138.199.37.227"),
        InetAddress.getByName("138.199.37.229"),
        Inet6Address.getByName("2400:52e0:1e00::1078:1"),
        Inet6Address.getByName("2400:52e0:1e00::860:1")
    )

    // Кэшированные IP адреса
    private val blockedApiIPs = CopyOnWriteArraySet<InetAddress>()
    /**
     * Copy-on-write sets let lookups on any thread iterate safely while initIPList replaces the
     * contents. A lookup during a reload sees whatever has been added so far.
     */
    private val whiteApiIPs = CopyOnWriteArraySet<InetAddress>()

    /**
     * This single pool is passed to every client built here and to clients derived from them.
     * shutdown evicts its connections for all of them at once.
     */
    private val connectionPool = ConnectionPool(
        DEFAULT_CONNECTION_POOL_SIZE,
        DEFAULT_KEEP_ALIVE_MINUTES,
        TimeUnit.MINUTES
    )

    /**
     * Defaults are evaluated each time a config is constructed. So HttpClientConfig() reads the
     * current top-level timeouts, Prefs.useIPv6() and the current debug flags at that moment, not
     * when the object was first loaded.
     */
    data class HttpClientConfig(
        val connectTimeout: Long = ru.rentaza.num.app.connectTimeout,
        val readTimeout: Long = ru.rentaza.num.app.readTimeout,
        val writeTimeout: Long = ru.rentaza.num.app.writeTimeout,
        val callTimeout: Long = ru.rentaza.num.app.callTimeout,
        val dnsTimeout: Long = ru.rentaza.num.app.dnsTimeout,
        val enableIPv6: Boolean = Prefs.useIPv6(),
        val enableDnsCache: Boolean = true,
        val dnsCacheTtl: Long = DEFAULT_DNS_CACHE_TTL_MS,
        val retryCount: Int = DEFAULT_RETRY_COUNT,
        val followRedirects: Boolean = true,
        val enableLogging: Boolean = debugMode,
        val enableDnsCacheDebug: Boolean = dnsCacheDebug
    )

    /**
     * Включить или выключить режим отладки (логирование)
     */
    fun setDebugMode(enabled: Boolean) {
        // This only affects configs created after the call and logDebug output. Clients that were
        // already built keep their interceptors.
        debugMode = enabled
        logDebug("General debug mode set to: $enabled")
    }

    /**
     * Включить или выключить режим отладки DNS кэша
     */
    fun setDnsCacheDebug(enabled: Boolean) {
        dnsCacheDebug = enabled
        logDebug("DNS cache debug mode set to: $enabled")
    }

    /**
     * Loads the block list first, then the allow list. Any failure is logged and rethrown as
     * IOException, so a caller sees one exception type. If the block list was already reloaded
     * when the allow list fails, the sets stay partly updated.
     */
    @Throws(IOException::class)
    suspend fun initIPList() = withContext(Dispatchers.IO) {
        try {
            loadBlockList()
            loadWhiteList()
            logInfo("IP lists initialized: blocked=${blockedApiIPs.size}, whitelist=${whiteApiIPs.size}")
        } catch (e: Exception) {
            logError("Failed to initialize IP lists", e)
            throw IOException("Failed to load IP lists", e)
        }
    }

    @JvmOverloads
    fun createClient(
        mode: String = Prefs.networkMode,
        config: HttpClientConfig = HttpClientConfig()
    ): OkHttpClient {
        logInfo("🎯 Creating HTTP client with mode: $mode")
        logDebug("Config - IPv6: ${config.enableIPv6}, DNSCache: ${config.enableDnsCache}, " +
                "Logging: ${config.enableLogging}, DNSCacheDebug: ${config.enableDnsCacheDebug}")

        // Принудительно включаем логирование, если активен любой режим отладки
        val effectiveConfig = if (debugMode || dnsCacheDebug) {
            config.copy(enableLogging = true)
        } else {
            config
        }

        val builder = OkHttpClient.Builder()
            .connectTimeout(effectiveConfig.connectTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(effectiveConfig.readTimeout, TimeUnit.MILLISECONDS)
            .writeTimeout(effectiveConfig.writeTimeout, TimeUnit.MILLISECONDS)
            .callTimeout(effectiveConfig.callTimeout, TimeUnit.MILLISECONDS)
            .connectionPool(connectionPool)
            .followRedirects(effectiveConfig.followRedirects)
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))

        // configureProxy reads Prefs.networkMode, not the mode argument. The proxy therefore
        // follows the stored setting even when a different mode is passed in.
        configureProxy(builder)

        // Matching is case-insensitive. "proxy" and any unrecognised mode both get the filtered
        // system resolver; only "doh" uses DNS-over-HTTPS.
        val dns = when (mode.lowercase()) {
            "doh" -> {
                logDebug("🚀 Using Quad9 DNS-over-HTTPS")
                createQuad9Dns(effectiveConfig)
            }
            "proxy" -> {
                logDebug("🔄 Using proxy mode with custom DNS")
                createCustomDns(effectiveConfig)
            }
            else -> {
                logDebug("⚙️ Using custom DNS")
                createCustomDns(effectiveConfig)
            }
        }

        builder.dns(dns)
        logDebug("🔗 DNS resolver configured")

        // Application interceptors run in the order they are added. Retry is therefore the outer
        // one, and the logging interceptor records each attempt separately.
        if (effectiveConfig.retryCount > 0) {
            builder.addInterceptor(RetryInterceptor(effectiveConfig.retryCount))
        }

        if (effectiveConfig.enableLogging) {
            builder.addInterceptor(LoggingInterceptor())
            logDebug("📝 Logging interceptor enabled")
        }

        logInfo("✅ HTTP client created")
        return builder.build()
    }

    /**
     * Получить текущий DNS кэш (для отладки)
     */
    fun getCurrentDnsCache(): CachedDns? {
        return null
    }

    /**
     * Статистика DNS кэша: пишет подсказку в лог и возвращает null
     */
    fun getDnsCacheStats(): String? {
        logInfo("DNS Cache stats available in logs with debug mode enabled")
        return null
    }

    /**
     * The derived client keeps the base client's pool, DNS, proxy and logging interceptor but gets
     * the image timeouts. Removing RetryInterceptor means a failed image request is attempted only
     * once.
     */
    fun createImageClient(base: OkHttpClient): OkHttpClient {
        return base.newBuilder()
            .connectTimeout(imageConnectTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(imageReadTimeout, TimeUnit.MILLISECONDS)
            .callTimeout(imageCallTimeout, TimeUnit.MILLISECONDS)
            .apply { interceptors().removeAll { it is RetryInterceptor } }
            .build()
    }

    /**
     * evictAll closes the pooled connections that are idle. Clients stay usable and open new
     * connections on their next request.
     */
    fun shutdown() {
        connectionPool.evictAll()
        logInfo("HTTP client factory shut down")
    }

    /**
     * Метод для отладки - выводит текущие настройки прокси
     */
    fun debugCurrentConfig() {
        val networkMode = Prefs.networkMode
        val proxyHost = Prefs.get("proxy_host", "")
        val proxyPort = Prefs.get("proxy_port", "")

        logDebug("""
        📊 Current Network Configuration:
        Mode: $networkMode
        Proxy Host: $proxyHost
        Proxy Port: $proxyPort
        App.proxy: ${App.proxy}
        App.proxyAuthenticator: ${App.proxyAuthenticator != null}
    """.trimIndent())
    }

    /**
     * Запросить очистку DNS кэшей (только пишет в лог)
     */
    fun clearDnsCaches() {
        logInfo("🧹 Requested DNS cache clearance")
    }

    /**
     * This runs on the IO dispatcher because parseIpAddress may resolve hostnames. The list is
     * cached for a day.
     */
    private suspend fun loadBlockList() = withContext(Dispatchers.IO) {
        // The list is fetched through ContentHttp with a one-day cache. A failure propagates to
        // initIPList.
        val path = "/num/biplist.txt"
        val blockList = ContentHttp().readPage(path, Cache.OneDay)

        // Clearing first means lines dropped from the remote list are dropped here too. The two
        // loopback addresses are always re-added, so a lookup that returns loopback addresses
        // counts as blocked on the filtered hosts.
        blockedApiIPs.clear()
        // Добавляем локальные адреса
        blockedApiIPs.add(InetAddress.getByName("127.0.0.1"))
        blockedApiIPs.add(Inet6Address.getByName("::1"))

        // Парсим список блокировки
        blockList
            .lineSequence()
            .filter { it.isNotBlank() }
            .mapNotNull { parseIpAddress(it) }
            .forEach { blockedApiIPs.add(it) }
    }

    private suspend fun loadWhiteList() = withContext(Dispatchers.IO) {
        val path = "/num/wiplist.txt"
        val whiteList = ContentHttp().readPage(path, Cache.OneDay)

        // Unlike the block list, nothing is added by default. An empty remote file leaves no
        // allowed addresses to fall back on for the API host.
        whiteApiIPs.clear()
        // Парсим белый список
        whiteList
            .lineSequence()
            .filter { it.isNotBlank() }
            .mapNotNull { parseIpAddress(it) }
            .forEach { whiteApiIPs.add(it) }
    }

    /**
     * InetAddress.getByName accepts literals and also resolves hostnames. A hostname line
     * therefore costs a real lookup, and any lookup or parse failure is logged and yields null.
     */
    private fun parseIpAddress(ipString: String): InetAddress? = try {
        InetAddress.getByName(ipString.trim())
    } catch (e: Exception) {
        logWarning("Invalid IP address: $ipString")
        null
    }

    private fun createQuad9Dns(config: HttpClientConfig): Dns {
        return try {
            logDebug("Creating Quad9 DNS resolver with fallback")

            // Создаем временный клиент для DoH запросов
            val dohClient = OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .writeTimeout(3000, TimeUnit.MILLISECONDS)
                .callTimeout(5000, TimeUnit.MILLISECONDS)
                .build()

            val builder = DnsOverHttps.Builder()
                .client(dohClient)
                .url(QUAD9_DNS_URL.toHttpUrl())

            // Настраиваем bootstrap DNS
            val primaryDns = InetAddress.getByName("9.9.9.9")
            val secondaryDns = InetAddress.getByName("149.112.112.112")
            val primaryDnsV6 = Inet6Address.getByName("2620:fe::fe")
            val secondaryDnsV6 = Inet6Address.getByName("2620:fe::9")

            // The bootstrap addresses let the DoH client reach its server without first resolving
            // the server's hostname. post(true) sends queries as POST, and includeIPv6 controls
            // whether AAAA records are requested as well.
            val baseDns = builder
                .bootstrapDnsHosts(primaryDns, secondaryDns, primaryDnsV6, secondaryDnsV6)
                .includeIPv6(config.enableIPv6)
                .post(true)
                .build()

            // Оборачиваем с fallback и таймаутом
            val dns = Dns { hostname ->
                try {
                    // Dns.lookup is synchronous, so the coroutine runs under runBlocking on the
                    // calling thread. The outer TimeoutDns also bounds this whole block, fallback
                    // included. With the default dnsTimeout, it can expire before the fallback
                    // finishes.
                    runBlocking {
                        withTimeout(dnsTimeout.milliseconds) {
                            withContext(Dispatchers.IO) {
                                baseDns.lookup(hostname)
                            }
                        }
                    }.also {
                        logDebug("✅ Quad9 resolved $hostname to ${it.size} addresses [$it]")
                    }
                } catch (e: Exception) {
                    // Any failure, including a timeout, an empty answer error or a network error,
                    // is answered by the filtered system resolver. That fallback is built fresh on
                    // each failure, with its own timeout, monitoring and cache layers.
                    logWarning("Quad9 DNS failed for $hostname: ${e.message}. Falling back to NUM DNS")
                    val fallbackDns = createCustomDns(config)
                    fallbackDns.lookup(hostname).also {
                        logDebug("✅ NUM DNS resolved $hostname to ${it.size} addresses [$it]")
                    }
                }
            }

            logInfo("✅ Quad9 DNS resolver created with timeout and fallback")
            // The wrapped chain is TimeoutDns around this lambda, so config.dnsTimeout bounds the
            // DoH attempt and the fallback together.
            wrapDnsWithCacheAndMonitoring(dns, config)

        } catch (e: Exception) {
            // Reached only if building the resolver itself throws. Lookups then never try DoH for
            // this client.
            logError("Failed to create Quad9 DNS, falling back to NUM DNS", e)
            createCustomDns(config)
        }
    }

    private fun createCustomDns(config: HttpClientConfig): Dns {
        logDebug("Creating custom DNS resolver")

        val baseDns = NUMCustomDNS(
            enableIPv6 = config.enableIPv6,
            blockedIPs = blockedApiIPs,
            whiteIPs = whiteApiIPs,
            staticImageIPs = STATIC_IMAGE_IPS.toList()
        )
        return wrapDnsWithCacheAndMonitoring(baseDns, config)
    }

    /**
     * The resulting order, from the outside in, is CachedDns, MonitoredDns, TimeoutDns, base. A
     * cache hit returns without monitoring or a timeout thread; a miss passes through every layer.
     */
    private fun wrapDnsWithCacheAndMonitoring(baseDns: Dns, config: HttpClientConfig): Dns {
        var dns = baseDns

        dns = TimeoutDns(dns, config.dnsTimeout)

        if (config.enableLogging) {
            dns = MonitoredDns(dns)
            logDebug("👁️ DNS monitoring enabled")
        }

        if (config.enableDnsCache) {
            val cachedDns = CachedDns(dns, config.dnsCacheTtl, config.enableDnsCacheDebug)
            logDebug("💾 DNS caching enabled (TTL: ${config.dnsCacheTtl}ms)")
            return cachedDns
        }

        return dns
    }

    private fun configureProxy(builder: OkHttpClient.Builder) {
        val networkMode = Prefs.networkMode
        // Compared case-sensitively, unlike the mode switch in createClient. A stored "Proxy"
        // therefore sets no proxy here.
        if (networkMode == "proxy") {
            val proxy = App.proxy

            if (proxy != null) {
                builder.proxy(proxy)
                // The authenticator is attached only together with a proxy. With no proxy it would
                // have nothing to answer.
                App.proxyAuthenticator?.let { builder.proxyAuthenticator(it) }
                logInfo("Proxy configured: $proxy")
            } else {
                logDebug("No proxy configured (proxy mode but no proxy set)")
            }
        } else {
            logDebug("Proxy not configured (not in proxy mode: $networkMode)")
        }
    }

    // Логгирование
    private fun logDebug(message: String) {
        // Only debugMode gates these lines. Info, warning and error messages are always written.
        if (debugMode) {
            android.util.Log.d("Network", message)
        }
    }

    private fun logInfo(message: String) {
        android.util.Log.i("Network", message)
    }

    private fun logWarning(message: String) {
        android.util.Log.w("Network", message)
    }

    private fun logError(message: String, throwable: Throwable? = null) {
        if (throwable != null) {
            android.util.Log.e("Network", message, throwable)
        } else {
            android.util.Log.e("Network", message)
        }
    }

    // Вспомогательные классы
    private class LoggingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val startTime = System.currentTimeMillis()

            logDebug("🌐 Request: ${request.method} ${request.url}")

            // The exception is logged with its elapsed time and rethrown unchanged, so retry
            // handling above still sees the original IOException.
            val response = try {
                chain.proceed(request)
            } catch (e: Exception) {
                val duration = System.currentTimeMillis() - startTime
                logError("💥 Request failed after ${duration}ms", e)
                throw e
            }

            val duration = System.currentTimeMillis() - startTime
            // Codes outside 200..599 fall to the else branch. The response itself is returned
            // untouched; only the log line changes.
            val statusEmoji = when (response.code) {
                in 200..299 -> "✅"
                in 300..399 -> "↪️"
                in 400..499 -> "⚠️"
                in 500..599 -> "❌"
                else -> "❓"
            }

            logDebug("$statusEmoji Response: ${response.code} in ${duration}ms")

            return response
        }
    }

    private class RetryInterceptor(private val maxRetries: Int) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            var attempt = 1
            var lastException: IOException? = null

            // Trace with maxRetries 2: attempt 1 fails, sleeps 100 ms, adds header
            // X-Retry-Attempt: 1 and moves to attempt 2. Attempt 2 fails, the loop breaks and that
            // exception is thrown.
            while (attempt <= maxRetries) {
                try {
                    return chain.proceed(request)
                } catch (e: IOException) {
                    lastException = e
                    // A cancelled call stops at once instead of sleeping and retrying. Only
                    // IOException is retried; other exceptions pass straight through.
                    if (attempt == maxRetries || chain.call().isCanceled()) break

                    // Delay doubles per attempt: 100 ms after attempt 1, 200 ms after attempt 2,
                    // 400 ms after attempt 3. Thread.sleep blocks the calling thread for that
                    // time.
                    val delay = (100.0 * 2.0.pow(attempt - 1)).toLong()
                    Thread.sleep(delay)

                    request = request.newBuilder()
                        .header("X-Retry-Attempt", attempt.toString())
                        .build()
                    attempt++
                }
            }

            // The fallback message is used only when the loop body never ran, which createClient
            // prevents by adding this interceptor only for a positive count.
            throw lastException ?: IOException("Request failed")
        }
    }

    private class TimeoutDns(
        private val delegate: Dns,
        private val timeoutMs: Long
    ) : Dns {
        companion object {
            /**
             * A cached pool creates threads as needed and reuses idle ones, so lookups that time
             * out do not limit new lookups. Daemon threads do not keep the process alive.
             */
            private val dnsExecutor = Executors.newCachedThreadPool { runnable ->
                Thread(runnable, "NUM-DNS").apply { isDaemon = true }
            }
        }

        override fun lookup(hostname: String): List<InetAddress> {
            val future = dnsExecutor.submit(Callable {
                delegate.lookup(hostname)
            })

            return try {
                // The caller waits at most timeoutMs. The lookup itself runs on a pool thread, so
                // the caller's own interrupt is reported separately below.
                future.get(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                // cancel(true) interrupts the worker. The caller then gets UnknownHostException,
                // the type OkHttp treats as a failed resolution.
                future.cancel(true)
                throw UnknownHostException("DNS lookup timed out for $hostname")
            } catch (e: InterruptedException) {
                future.cancel(true)
                // Restores the interrupt flag that the interrupted get cleared, so code further up
                // still sees the interrupt.
                Thread.currentThread().interrupt()
                throw UnknownHostException("DNS lookup interrupted for $hostname")
            } catch (e: ExecutionException) {
                // An UnknownHostException from the delegate is rethrown as is. Any other cause is
                // wrapped with its text, so callers only ever see UnknownHostException from this
                // layer.
                throw (e.cause as? UnknownHostException)
                    ?: UnknownHostException("DNS lookup failed for $hostname: ${e.cause}")
            }
        }
    }

    private class MonitoredDns(private val delegate: Dns) : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            val startTime = System.currentTimeMillis()
            return try {
                delegate.lookup(hostname).also { addresses ->
                    val duration = System.currentTimeMillis() - startTime
                    // The suffix shows cache statistics only when the wrapped resolver is a
                    // CachedDns.
                    val cacheStats = (delegate as? CachedDns)?.let { " [Cache: ${it.getStats()}]" } ?: " [No Cache]"
                    val message = "DNS: $hostname -> ${addresses.size} addresses in ${duration}ms$cacheStats"
                    logDebug(message)
                }
            } catch (e: Exception) {
                val duration = System.currentTimeMillis() - startTime
                logError("DNS failed for $hostname after ${duration}ms", e)
                throw e
            }
        }
    }

    // CachedDns с поддержкой отладки
    class CachedDns(
        private val delegate: Dns,
        private val cacheTtl: Long,
        private val enableDnsCacheDebug: Boolean = false
    ) : Dns {
        /**
         * Keyed by the exact hostname string, so differently cased names are cached separately.
         * Expired entries are removed only when that same hostname is looked up again.
         */
        private val cache = ConcurrentHashMap<String, CacheEntry>()
        private val hitCount = AtomicLong()
        private val missCount = AtomicLong()

        override fun lookup(hostname: String): List<InetAddress> {
            val now = System.currentTimeMillis()
            val cached = cache[hostname]

            if (cached != null) {
                val age = now - cached.timestamp
                // With the default TTL of 300000 ms, an entry aged 299999 ms is a hit and one aged
                // 300000 ms is a miss.
                if (age < cacheTtl) {
                    hitCount.incrementAndGet()
                    if (enableDnsCacheDebug) {
                        android.util.Log.d("DNSCache", "✅ CACHE HIT for $hostname (age: ${age}ms, hits: $hitCount) ${cached.addresses}")
                    }
                    // Returning a copy keeps callers from altering the stored list.
                    return cached.addresses.toList()
                }
                // Запись устарела
                if (enableDnsCacheDebug) {
                    android.util.Log.d("DNSCache", "⏰ Cache expired for $hostname (age: ${age}ms > TTL: ${cacheTtl}ms)")
                }
                cache.remove(hostname)
            }

            // Кэш промахнулся
            missCount.incrementAndGet()
            if (enableDnsCacheDebug) {
                android.util.Log.d("DNSCache", "❌ CACHE MISS for $hostname (misses: $missCount)")
            }

            val startTime = System.currentTimeMillis()
            // A failure here propagates without caching anything, so the next lookup tries again.
            // Two threads missing at the same time both resolve, and the later write wins.
            val freshAddresses = delegate.lookup(hostname)
            val duration = System.currentTimeMillis() - startTime

            // The timestamp is taken before the lookup, so the entry's age includes the lookup
            // time and it expires that much sooner.
            cache[hostname] = CacheEntry(freshAddresses.toList(), now)

            if (enableDnsCacheDebug) {
                android.util.Log.d("DNSCache", "💾 Cached $hostname -> ${freshAddresses.size} addresses (lookup: ${duration}ms) $freshAddresses")
                android.util.Log.d("DNSCache", "📊 Cache Stats - Hits: $hitCount, Misses: $missCount, Size: ${cache.size}")
            }

            return freshAddresses.toList()
        }

        fun getStats(): String {
            return "Hits: $hitCount, Misses: $missCount, Size: ${cache.size}"
        }

        /**
         * Counters are reset together with the entries, so getStats afterwards reports from zero.
         */
        fun clearCache() {
            cache.clear()
            hitCount.set(0)
            missCount.set(0)
            if (enableDnsCacheDebug) {
                android.util.Log.d("DNSCache", "🧹 DNS cache cleared")
            }
        }

        /**
         * The result can include expired hostnames that have not been looked up again since they
         * aged out.
         */
        fun getCachedHosts(): List<String> {
            return cache.keys.toList()
        }

        private data class CacheEntry(
            val addresses: List<InetAddress>,
            val timestamp: Long = System.currentTimeMillis()
        )
    }

    private class NUMCustomDNS(
        private val enableIPv6: Boolean,
        private val blockedIPs: Set<InetAddress>,
        private val whiteIPs: Set<InetAddress>,
        private val staticImageIPs: List<InetAddress>,
    ) : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            val startResolveTime = System.currentTimeMillis()

            // The system resolver throws UnknownHostException when nothing resolves. That passes
            // straight up, so filtering only ever sees a non-empty list.
            var addresses: List<InetAddress> = Dns.SYSTEM.lookup(hostname)

            val duration = System.currentTimeMillis() - startResolveTime

            logDebug("NUM DNS SYSTEM: ${addresses}")

            // Фильтрация по хосту
            addresses = when {
                hostname.contains("api.themoviedb.org", ignoreCase = true) ->
                    filterAddresses(addresses, whiteIPs)
                hostname.contains("image.tmdb.org", ignoreCase = true) ->
                    filterAddresses(addresses, staticImageIPs)
                !enableIPv6 ->
                    addresses.filterNot { it is Inet6Address }
                else -> addresses
            }

            logDebug("NUM DNS AfterFilter: ${addresses}")

            // Логируем медленные DNS запросы (>100ms)
            if (duration > 100) {
                Log.w("NUM DNS", "Slow DNS lookup for $hostname: ${duration}ms")
            }

            return addresses
        }

        /**
         * Example with IPv6 off: if the lookup returns only a blocked IPv4 address and an IPv6
         * address, both are dropped and the fallback's IPv4 entries are returned instead. The
         * fallback is used only when nothing survives, so it is never merged with real results.
         */
        private fun filterAddresses(addresses: List<InetAddress>, fallbackList: Collection<InetAddress>): List<InetAddress> {
            val filtered = addresses.filterNot { addr ->
                blockedIPs.contains(addr) ||
                        (!enableIPv6 && addr is Inet6Address)
            }.toMutableList()

            if (filtered.isEmpty()) {
                filtered.addAll(
                    if (!enableIPv6) {
                        fallbackList.filterNot { it is Inet6Address }
                    } else {
                        fallbackList.toList()
                    }
                )
            }

            // Сортируем IPv4 перед IPv6
            return filtered.sortedBy { it is Inet6Address }
        }
    }

}
