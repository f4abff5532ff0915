/*
 * Fetches tracker pages for subclasses, which implement the two find searches, and returns page
 * bodies through Cache under the TorrentTimeCache setting. The one-argument getPage passes an
 * empty referer to the two-argument version. That version runs the blocking Jsoup request inside
 * runInterruptible so that coroutine cancellation can interrupt it. A 3xx response whose Location
 * names another host raises RKNException, and a body under 1024 characters becomes an empty
 * string. Cancellation and RKNException pass through unchanged, while other failures are logged
 * and rethrown.
 */
package ru.rentaza.num.retrackers

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runInterruptible
import org.jsoup.Jsoup
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.utils.Utils

abstract class Provider {
    abstract suspend fun find(request: String): List<Torrent>

    abstract suspend fun find(request: Request): List<Torrent>

    protected suspend fun getPage(link: String): String {
        return getPage(link, "")
    }

    protected open suspend fun getPage(link: String, referer: String): String = runInterruptible {
        try {
            // pages are cached for 3 hours
            val page = Cache.get(link, Cache.TorrentTimeCache) {
                val con =
                    Jsoup.connect(link).followRedirects(false).ignoreContentType(true).timeout(30000)
                // The browser-like headers are left off when Utils.isBrokenTCL() is true.
                if (!Utils.isBrokenTCL())
                    con.headers(
                        mutableMapOf(
                            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:95.0) Gecko/20100101 Firefox/95.0",
                            "Connection" to "close"
                        )
                    )
                if (referer.isNotEmpty())
                    con.referrer(referer)
                val resp = con.execute()
                val code = resp.statusCode()
                if (code in 300..308) {
                    val url = Uri.parse(link)
                    var reqHost = url.host
                    var origHost = url.host
                    val hRedirect = resp.header("Location")
                    if (hRedirect != null) {
                        val redirectUrl = Uri.parse(hRedirect)
                        reqHost = redirectUrl.host ?: reqHost
                    }
                    Utils.debugLog("RetrackerProvider", "getPage CODE: $code, REQ HOST: $reqHost, ORIG: $origHost")
                    // redirect to another host means the page is blocked
                    if (!reqHost.equals(origHost, true)) {
                        throw RKNException(resp.url().host)
                    }
                }
                val body = resp.body()
                if (body.length < 1024)
                    ""
                else
                    body
            }
            // A null result from the cache is returned as an empty string.
            page ?: ""
        } catch (e: Exception) {
            // Cancellation is rethrown before the logging line, so a cancelled fetch is not logged
            // as a failed one.
            if (e is CancellationException) {
                throw e
            }
            if (e is RKNException) {
                throw e
            }
            Utils.debugLog("RetrackerProvider", "getPage Exception for $link: ${e.message}")
            throw e
        }
    }
}
