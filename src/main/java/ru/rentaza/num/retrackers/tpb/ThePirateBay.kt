/*
 * Scrapes a torrent index site's HTML search pages and turns result rows into Torrent objects. For
 * a Request, it tries a list of query variants in order and stops at the first one whose first
 * page has rows. It then fetches the remaining pages concurrently and passes the combined list
 * through FilterTorrent. Every page goes through parse, which sanitizes the URL, fetches the body
 * through Cache keyed by that URL, derives a page count from the approximate hit count, and keeps
 * only magnet rows. Both find overloads return an empty list when the preference is off.
 */
package ru.rentaza.num.retrackers.tpb

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup

import ru.rentaza.num.cache.Cache
import ru.rentaza.num.retrackers.Provider
import ru.rentaza.num.retrackers.Request
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.retrackers.filter.FilterTorrent
import ru.rentaza.num.utils.ByteFmt
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

class ThePirateBay : Provider() {
    companion object {
        private const val TAG = "ThePirateBay"
        private val host: String by lazy { "https://thepiratebay10.xyz" }
        private val dateFormatter by lazy { java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy") }
        /**
         * Matches control, format, private-use, unassigned and other-symbol characters,
         * intersected with non-whitespace so tabs and newlines survive; titles lose emoji and
         * invisible marks.
         */
        private val invisibleCharsRegex by lazy { Regex("""[\p{Cc}\p{Cf}\p{Co}\p{Cn}\p{So}&&\S]""") }
        /**
         * Captures the number from header text such as "approx 65 found".
         */
        private val approxRegex by lazy { Regex("approx (\\d+) found") }
    }

    override suspend fun find(request: String): List<Torrent> {
        if (!Prefs.isTPBEnabled) return emptyList()
        return findInternal(request)
    }

    override suspend fun find(request: Request): List<Torrent> {
        if (!Prefs.isTPBEnabled) return emptyList()
        // Only type "tv" skips the year; every other type goes through findMov, which appends it.
        val found = if (request.type == "tv")
            findTV(request)
        else
            findMov(request)
        return FilterTorrent.filterList(found, request)
    }

    private suspend fun findInternal(request: String): List<Torrent> {
        val url = "$host/search/${sanitizeQuery(request)}/1/99/200"
        val (first, pages) = parse(url)
        // Plain string searches are returned unfiltered, unlike the Request overload.
        return if (pages <= 1) first
        else first + findParallel(request, pages)
    }

    private suspend fun findTV(request: Request): List<Torrent> {
        // For name "Dark" and empty orig_name this yields only ["Dark"]; distinct drops repeats
        // when the names coincide.
        val queries = listOfNotNull(
            "${request.name} ${request.orig_name}".takeIf { request.orig_name.isNotEmpty() },
            request.name,
            request.orig_name.takeIf { it.isNotEmpty() && it != request.name }
        ).distinct()

        // Later queries are never requested once one returns rows on its first page, even if that
        // page holds few results.
        for (query in queries) {
            val url = "$host/search/${sanitizeQuery(query)}/1/99/200"
            val (first, pages) = parse(url)
            if (first.isNotEmpty()) {
                return first + findParallel(query, pages)
            }
        }
        return emptyList()
    }

    private suspend fun findMov(request: Request): List<Torrent> {
        val year = if (request.year > 0) request.year.toString() else ""
        // With name and orig_name both "Dune" and year 2021: "Dune Dune 2021", "Dune 2021",
        // "Dune"; the orig_name variants are skipped as equal to name. With year 0, the second
        // entry trims to "Dune" and distinct merges it with the third.
        val queries = listOfNotNull(
            "${request.name} ${request.orig_name} $year".takeIf { request.orig_name.isNotEmpty() },
            "${request.name} $year".trim(),
            request.name,
            "${request.orig_name} $year".takeIf { request.orig_name.isNotEmpty() && request.orig_name != request.name },
            request.orig_name.takeIf { it.isNotEmpty() && it != request.name }
        ).distinct()

        for (query in queries) {
            val url = "$host/search/${sanitizeQuery(query)}/1/99/200"
            val (first, pages) = parse(url)
            if (first.isNotEmpty()) {
                return first + findParallel(query, pages)
            }
        }
        return emptyList()
    }

    /**
     * Pages 2..pages run as concurrent children on the IO dispatcher; awaitAll fails the whole
     * search if any page throws, and results keep page order.
     */
    private suspend fun findParallel(query: String, pages: Int): List<Torrent> = withContext(Dispatchers.IO) {
        if (pages <= 1) return@withContext emptyList()
        (2..pages).map { page ->
            async {
                val url = "$host/search/${sanitizeQuery(query)}/$page/99/200"
                parse(url).first
            }
        }.awaitAll().flatten()
    }

    suspend fun parse(url: String): Pair<List<Torrent>, Int> = withContext(Dispatchers.IO) {
        val safeUrl = sanitizeUrl(url)
        val page = getPageInt(safeUrl)
        val doc = Jsoup.parse(page)
        val torrents = mutableListOf<Torrent>()
        val h2Text = doc.select("h2").text().trim()
        // A missing header gives count 0 and one page; "approx 65 found" gives 65/30+1 = 3 pages,
        // and exactly 60 also gives 3.
        val torrentCount = approxRegex.find(h2Text)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        // 30 results per page
        val pages = torrentCount / 30 + 1
        Utils.debugLog(TAG, "Parsing: $safeUrl [count: $torrentCount, pages: $pages]")
        // Rows with fewer than seven cells are ignored, since cells 1 to 6 are read by index.
        doc.select("table#searchResult tr:not(.header)").forEach { tr ->
            val tds = tr.select("td")
            if (tds.size > 6) {
                val title = invisibleCharsRegex.replace(tds[1].select("a").text().trim(), "")
                val date = tds[2].text().lowercase(Locale.getDefault())
                    .removePrefix("uploaded ")
                    .trim()
                val ref = tds[3].select("a").first()?.attr("href") ?: ""
                // "Size 1.2 GiB" becomes "1.2 GB" before ByteFmt.localeSize; a null result becomes
                // an empty string.
                val size = tds[4].text()
                    .trim()
                    .removePrefix("Size ")
                    .trim()
                    .replace("iB", "B")
                    .let { ByteFmt.localeSize(it) }
                    ?: ""
                val seed = tds[5].text().trim()
                val peer = tds[6].text().trim()
                // Only magnet links are kept, compared case-insensitively; rows with other or
                // missing links are dropped.
                if (ref.startsWith("magnet:", true))
                    torrents.add(
                        Torrent(
                            title,
                            fixDate(date),
                            ref,
                            size,
                            seed,
                            peer,
                            "",
                            "ThePirateBay"
                        )
                    )
            }
        }
        return@withContext Pair(torrents, pages)
    }

    /**
     * runInterruptible lets cancellation interrupt the blocking fetch; bodies shorter than 1024
     * characters are returned as an empty string.
     */
    private suspend fun getPageInt(link: String, referer: String = ""): String = runInterruptible {
        try {
            Cache.get(link, Cache.TorrentTimeCache) {
                val conn = Jsoup.connect(link)
                    .followRedirects(true)
                    .ignoreContentType(true)
                    .ignoreHttpErrors(true)
                    .timeout(15_000)
                // The "Connection: close" header is sent only when Utils.isBrokenTCL() is false.
                if (!Utils.isBrokenTCL())
                    conn.header("Connection", "close")
                if (referer.isNotEmpty())
                    conn.referrer(referer)
                val body = conn.execute().body()
                if (body.length < 1024)
                    ""
                else
                    body
            } ?: ""
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Utils.debugLog(TAG, "getPageInt error: ${e.message}")
            throw e
        }
    }

    /**
     * "y-day" maps to yesterday and "today" to the current date; other text goes to
     * parseLegacyDate, and any parse failure returns the input unchanged.
     */
    private fun fixDate(pbDate: String): String {
        return try {
            (when {
                pbDate.contains("y-day", ignoreCase = true) -> {
                    java.time.LocalDate.now().minusDays(1)
                }
                pbDate.contains("today", ignoreCase = true) -> {
                    java.time.LocalDate.now()
                }
                else -> {
                    parseLegacyDate(pbDate)
                }
            }).format(dateFormatter)
        } catch (e: Exception) {
            pbDate
        }
    }

    private fun parseLegacyDate(dateStr: String): java.time.LocalDate {
        // "03-15 2019" splits into [03, 15, 2019] and formats as 15.03.2019, while "03-15 12:30"
        // has a third part that is not four characters long, so the current year is used.
        val parts = dateStr.split("-", " ").map { it.trim() }
        val month = parts[0].toInt()
        val day = parts[1].toInt()
        val year = parts.getOrNull(2)?.takeIf { it.length == 4 }?.toInt() ?: java.time.LocalDate.now().year
        return java.time.LocalDate.of(year, month, day)
    }

    internal fun sanitizeQuery(query: String): String {
        // Removing "!", "%" and "+" and turning "/", "?" and "#" into spaces keeps the query
        // inside one path segment.
        return query.replace(Regex("[!%+]"), "").replace(Regex("[/?#]"), " ").replace("+", " ")
    }

    private fun sanitizeUrl(url: String): String {
        val safe = url.replace(Regex("[!%+]"), "").replace("+", " ")
        val parsed = java.net.URL(safe)
        val safePath = parsed.path.replace(":", "")
        // The URI constructor percent-encodes spaces and non-ASCII characters, so "Dune 2021"
        // becomes "Dune%202021". A malformed URL throws from java.net.URL and propagates out of
        // parse.
        return java.net.URI(parsed.protocol, parsed.userInfo, parsed.host, parsed.port, safePath, parsed.query, parsed.ref).toASCIIString()
    }
}
