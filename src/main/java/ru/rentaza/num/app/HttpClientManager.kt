package ru.rentaza.num.app

import android.util.Log

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.OkHttpClient

/**
 * Manager for global OkHttpClient instances.
 * Provides singleton pattern with optional recreation on refresh.
 */
object HttpClientManager {

    /**
     * Volatile lets getClient read this outside the lock and still see a fully built client.
     */
    @Volatile
    private var cachedClient: OkHttpClient? = null

    @Volatile
    private var cachedImageClient: OkHttpClient? = null

    // Reference to current DNS instance for cache clearing
    @Volatile
    private var currentDns: Dns? = null

    /**
     * One lock guards both clients, the DNS reference and the pool eviction.
     */
    private val lock = Any()

    // Shared ConnectionPool between main and image clients
    private val sharedConnectionPool = ConnectionPool(
        10,  // maxIdleConnections
        2,   // keepAliveDuration
        TimeUnit.MINUTES
    )

    /**
     * Get primary OkHttpClient instance for API calls.
     * Creates new client on first invocation.
     */
    fun getClient(): OkHttpClient {
        // This is the fast path without locking. The second check below, under the lock, keeps
        // concurrent first callers from each building a client.
        cachedClient?.let { return it }
        synchronized(lock) {
            return cachedClient ?: createNewClient().also {
                cachedClient = it
            }
        }
    }

    val client: OkHttpClient
        @JvmName("clientProperty") get() = getClient()

    /**
     * Get OkHttpClient instance optimized for image loading.
     * Built from the main client.
     */
    fun getImageClient(): OkHttpClient {
        cachedImageClient?.let { return it }
        synchronized(lock) {
            // getClient() takes the same lock again. JVM monitors are reentrant, so this cannot
            // deadlock.
            return cachedImageClient ?: OkHttpClientFactory.createImageClient(
                getClient()
            ).also {
                cachedImageClient = it
            }
        }
    }

    val imageClient: OkHttpClient
        @JvmName("imageClientProperty") get() = getImageClient()

    /**
     * Create new OkHttpClient with current configuration.
     */
    private fun createNewClient(): OkHttpClient {
        Log.i("HttpClientManager", "🆕 Creating new HTTP client")
        val client = OkHttpClientFactory.createClient()

        // Store the DNS instance for cache control
        currentDns = client.dns

        // Share ConnectionPool between clients
        return client.newBuilder()
            .connectionPool(sharedConnectionPool)
            .build()
    }

    /**
     * Recreate all HTTP clients with current settings.
     * Call this when HTTP settings change.
     * This will clear the DNS cache and refresh all connections.
     */
    fun refreshClient() {
        // Only the cached references are dropped. Clients already handed out keep working, and
        // pooled connections are not evicted. The image client is dropped too, so it is rebuilt
        // from the new main client.
        synchronized(lock) {
            Log.i("HttpClientManager", "🔄 Refreshing HTTP client and clearing DNS cache")

            // Clear DNS cache if using CachedDns
            clearDnsCache()

            // Clear cached clients to force recreation
            cachedClient = null
            cachedImageClient = null

            Log.i("HttpClientManager", "New requests will use updated settings")
        }
    }

    /**
     * Clear DNS cache if current DNS instance supports it.
     */
    private fun clearDnsCache() {
        try {
            // currentDns still points to the old client's DNS until the next createNewClient
            // replaces it.
            when (val dns = currentDns) {
                is OkHttpClientFactory.CachedDns -> {
                    dns.clearCache()
                    Log.i("HttpClientManager", "DNS cache cleared")
                }
                else -> {
                    Log.i("HttpClientManager", "No CachedDns instance found to clear")
                }
            }
        } catch (e: Exception) {
            Log.w("HttpClientManager", "Failed to clear DNS cache", e)
        }
    }

    /**
     * Prefetch DNS for commonly used domains.
     */
    fun prefetchCommonDomains() {
        // The work runs fire-and-forget on IO. Each domain has its own try, so one failed lookup
        // does not stop the rest.
        CoroutineScope(Dispatchers.IO).launch {
            val domains = listOf(
                "image.tmdb.org",           // TMDB images
                "api.themoviedb.org",       // TMDB API
                "backend.example",          // NM backend
                "metadata-proxy.example",   // NM TMDB proxy
                "imagetmdb.com"             // Alternative image source
            )

            domains.forEach { domain ->
                try {
                    // This may build the main client if none is cached yet.
                    getClient().dns.lookup(domain)
                    Log.d("HttpClientManager", "✅ Prefetched DNS for: $domain")
                } catch (e: Exception) {
                    Log.d("HttpClientManager", "⚠️ Failed to prefetch $domain: ${e.message}")
                }
            }
        }
    }

    /**
     * Shutdown all clients and clear cache.
     */
    fun shutdownAll() {
        synchronized(lock) {
            cachedClient = null
            cachedImageClient = null
            currentDns = null

            // Evict all connections from shared pool
            sharedConnectionPool.evictAll()
        }
    }

    /**
     * Get stats about current clients.
     * Useful for debugging/monitoring.
     */
    fun getStats(): String {
        // A local copy means the null check and the pool read see the same instance despite a
        // concurrent refresh.
        val client = cachedClient
        return if (client != null) {
            "✅ Client exists, connections: ${client.connectionPool.connectionCount()}"
        } else {
            "❌ No client cached"
        }
    }

    /**
     * Log detailed connection pool statistics.
     */
    fun logConnectionStats() {
        // Nothing is logged when no main client is cached.
        cachedClient?.let { client ->
            val pool = client.connectionPool
            Log.i("HttpClientManager", """
                📊 Connection Pool Stats:
                  Active: ${pool.connectionCount()}
                  Idle: ${pool.idleConnectionCount()}
            """.trimIndent())
        }
    }
}
