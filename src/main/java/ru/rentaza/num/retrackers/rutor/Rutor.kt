/*
 * Searches one torrent tracker site by scraping its HTML search result pages into Torrent objects.
 * The two find overloads return nothing unless the site is enabled in preferences. Otherwise they
 * build query variants, and every query goes through parse. parse fetches one page and reports how
 * many result pages exist, and findParallel fetches the remaining pages concurrently. TV and movie
 * searches merge results from four category ids each before passing them to FilterTorrent.
 */
package ru.rentaza.num.retrackers.rutor

import java.net.URI
import java.net.URL
import kotlin.math.ceil
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.select.Elements
import ru.rentaza.num.retrackers.Provider
import ru.rentaza.num.retrackers.Request
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.retrackers.filter.FilterTorrent
import ru.rentaza.num.utils.ByteFmt
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

class Rutor: Provider() {
    companion object {
        /**
         * Prepended to the more specific movie queries to favour high-definition releases.
         */
        private val rutorFilter: String by lazy { "BDRemux|BDRip|2160p|1080р|1080i" }

        /**
         * Three-letter month abbreviations as shown in the date column; an abbreviation not listed
         * here makes fixDate return an empty date.
         */
        private val rutorMonth = mapOf<String, String>(
            "Янв" to "01",
            "Фев" to "02",
            "Мар" to "03",
            "Апр" to "04",
            "Май" to "05",
            "Июн" to "06",
            "Июл" to "07",
            "Авг" to "08",
            "Сен" to "09",
            "Окт" to "10",
            "Ноя" to "11",
            "Дек" to "12",
        )
    }

    /**
     * An empty preference falls back to the built-in default host.
     */
    fun getHost(): String {
        val host = Prefs.rutorHost
        if (host.isNotEmpty())
            return host
        else
            return "http://rutor.info"
    }

    override suspend fun find(request: String): List<Torrent> {
        if (!Prefs.isRutorEnabled)
            return emptyList()
        return findInternal(request)
    }

    /**
     * The categories are queried one after another, not in parallel, and their lists are
     * concatenated before filtering.
     */
    override suspend fun find(request: Request): List<Torrent> {
        if (!Prefs.isRutorEnabled)
            return emptyList()
        if (request.type == "tv") {
            val foundTV = findTV(request, "4").toMutableList()
            foundTV.addAll(findTV(request, "16"))
            foundTV.addAll(findTV(request, "7"))
            foundTV.addAll(findTV(request, "10"))
            return FilterTorrent.filterList(foundTV, request)
        } else {
            val foundMov = findMov(request, "1").toMutableList()
            foundMov.addAll(findMov(request, "5"))
            foundMov.addAll(findMov(request, "12"))
            foundMov.addAll(findMov(request, "7"))
            return FilterTorrent.filterList(foundMov, request)
        }
    }

    private suspend fun findInternal(request: String): List<Torrent> {
        val searchURL = "${getHost()}/search/0/0/100/0/${fixRequest(request)}"
        // The first page is already parsed here, so findParallel only fetches page 2 onward.
        val (first, pagesCount) = parse(searchURL)
        if (pagesCount <= 1) return first
        return first + findParallel(request, pagesCount)
    }

    private suspend fun findTV(request: Request, category: String): List<Torrent> {
        // Query variants run from most to least specific; distinct drops repeats, so an empty
        // orig_name leaves just the name.
        val requests = listOfNotNull(
            if (request.orig_name.isNotEmpty()) request.name + " " + request.orig_name else null,
            request.name,
            if (request.orig_name.isNotEmpty() && request.orig_name != request.name) request.orig_name else null
        ).distinct()
        for (req in requests) {
            val searchURL = "${getHost()}/search/0/$category/100/0/${fixRequest(req)}"
            val (first, pagesCount) = parse(searchURL)
            // The first variant with any hit wins and the rest are never tried.
            if (first.isEmpty())
                continue
            return first + findParallel(req, pagesCount, category)
        }
        return emptyList()
    }

    private suspend fun findMov(request: Request, category: String): List<Torrent> {
        val year = request.year
        var found: MutableList<Torrent> = mutableListOf()
        // takeIf drops the variants that need orig_name when it is empty.
        val requests = listOfNotNull(
            "$rutorFilter ${request.name} ${request.orig_name} ${year}".takeIf { request.orig_name.isNotEmpty() },
            "$rutorFilter ${request.name} ${year}",
            "${request.name} ${request.orig_name} $year".takeIf { request.orig_name.isNotEmpty() },
            "${request.name} $year",
            request.name
        ).distinct()

        for (req in requests) {
            val searchURL = "${getHost()}/search/0/$category/100/0/${fixRequest(req)}"
            val (resp, pagesCount) = parse(searchURL)
            // Results are deduplicated by magnet link against everything collected so far.
            val uniqueResp = resp.filter { torrent -> found.find { torrent.magnet == it.magnet } == null }
            if (uniqueResp.isNotEmpty()) {
                found.addAll(uniqueResp)
                // More than five unique results end the search, so six hits from one page skip
                // both the remaining pages and the remaining variants.
                if (found.size > 5)
                    return found
                if (pagesCount > 1) {
                    val rest = findParallel(req, pagesCount, category)
                    val restUnique = rest.filter { torrent -> found.find { torrent.magnet == it.magnet } == null }
                    found.addAll(restUnique)
                    if (found.size > 5) {
                        return found
                    }
                }
            }
        }
        return found
    }

    /**
     * Page numbers in the URL are zero-based, so page 2 maps to /search/1/; a null category
     * becomes 0 in the URL.
     */
    private suspend fun findParallel(query: String, pages: Int, category: String? = null): List<Torrent> =
        withContext(Dispatchers.IO) {
            if (pages <= 1)
                return@withContext emptyList()
            val ret = mutableListOf<Torrent>()
            val jobs = mutableListOf<Deferred<List<Torrent>>>()
            for (page in 2..pages) {
                val url = if (category != null)
                    "${getHost()}/search/${page - 1}/$category/100/0/${fixRequest(query)}"
                else
                    "${getHost()}/search/${page - 1}/0/100/0/${fixRequest(query)}"
                jobs.add(
                    async {
                        val (resp, _) = parse(url)
                        return@async resp
                    }
                )
            }

            // awaitAll keeps results in page order, and a failure in any page job fails the whole
            // call.
            jobs.awaitAll().forEach { ret.addAll(it) }
            return@withContext ret
        }

    suspend fun parse(searchURL: String): Pair<List<Torrent>, Int> =
        withContext(Dispatchers.IO) {
            val url = sanitizeUrl(searchURL)

            val htmlPage = getPage(url)
            // An empty response counts as no results with zero pages.
            if (htmlPage.isEmpty())
                return@withContext Pair(emptyList(), 0)

            val pagesCount = extractPagesCount(htmlPage)

            val found = mutableListOf<Torrent>()
            val doc = Jsoup.parse(htmlPage)
            // 4-cell rows are date, name, size, stats; 5-cell rows have an extra cell at index 2,
            // shifting size and stats right. Other row shapes are skipped.
            doc.select("tr.gai, tr.tum").forEach { tr ->
                val tds = tr.select("td")

                when (tds.size) {
                    4 -> found.add(createTorrentFromTds(tds, 1, 2, 3))
                    5 -> found.add(createTorrentFromTds(tds, 1, 3, 4))
                    else -> return@forEach
                }
            }
            Utils.debugLog("RuTor", "Parsing: $url [results: ${found.size}]")
            return@withContext Pair(found, pagesCount)
        }

    private fun createTorrentFromTds(tds: Elements, nameIndex: Int, sizeIndex: Int, statsIndex: Int): Torrent {
        // The name is the last child of the name cell and the magnet link is the href of its
        // second child; the !! makes a missing element throw.
        val name = tds[nameIndex].children().last()?.text()!!.trim()
        val date = fixDate(tds[0].text().trim())
        val magnet = tds[nameIndex].children()[1].attr("href").trim()
        var size = ByteFmt.localeSize(tds[sizeIndex].text().trim()) ?: ""
        // The first span holds seeds and the last span holds peers.
        val seeds = tds[statsIndex].select("span").first()?.text()!!.trim()
        val peers = tds[statsIndex].select("span").last()?.text()!!.trim()
        return Torrent(name, date, magnet, size, seeds, peers, "", "RuTor")
    }

    /**
     * Reads the integer after the results label and divides by 100 per page, rounding up: 250
     * results give ceil(2.5) = 3 pages. A missing label or a non-numeric count gives 0.
     */
    private fun extractPagesCount(text: String): Int {
        var pos = text.indexOf("Результатов поиска", ignoreCase = false)
        if (pos <= 0)
            return 0
        // skip the label and the space after it
        pos += "Результатов поиска ".length
        val resCount =
            text.substring(pos).substringBefore(" ").toIntOrNull() ?: return 0
        return ceil(resCount / 100f).toInt()
    }

    private fun fixDate(rDate: String): String {
        // "05 Мар 23" splits into three parts and becomes "05.03.2023"; the two-digit year is
        // prefixed with 20.
        val date = rDate.split(" ", "\u00A0", "&nbsp;")
        if (date.size < 3)
            return ""
        val month = rutorMonth[date[1]] ?: return ""
        return "${date[0]}.${month}.20${date[2]}"
    }

    /**
     * Punctuation becomes spaces and runs of whitespace collapse, so "Spider-Man (2019)" becomes
     * "Spider Man 2019".
     */
    fun fixRequest(requests: String): String {
        var req = requests.replace("π", "")
        req = req.replace("[!#%@_\\-+()/.\\[\\]&']".toRegex(), " ")
        req = req.replace("\\s+".toRegex(), " ")
        return req.trim()
    }

    private fun sanitizeUrl(url: String): String {
        // Rebuilding through the multi-argument URI constructor percent-encodes non-ASCII query
        // text such as Cyrillic in the path. Colons are stripped from the path only.
        val parsed = URL(url)
        val path = parsed.path.replace(":", "")
        return URI(parsed.protocol, parsed.userInfo, parsed.host, parsed.port, path, parsed.query, parsed.ref)
            .toASCIIString()
    }
}
