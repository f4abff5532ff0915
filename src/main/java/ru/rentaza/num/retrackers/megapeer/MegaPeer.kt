/*
 * Searches a torrent tracker's browse.php listing by title and turns the HTML result rows into
 * TorrentMegapeer objects. Both find overloads build cp1251-encoded search URLs and call parse on
 * the first page. parse fetches the HTML through getPage, reads a page count from the totals text
 * and extracts the rows with parseTorrents; the callers then fetch the remaining pages. The
 * Request overload runs findMPeer once per category id, and findMPeer retries with looser queries
 * when a search finds nothing. The combined list is then filtered, and the call waits for detail
 * loading before it returns.
 */
package ru.rentaza.num.retrackers.megapeer

import android.util.Log
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import ru.rentaza.num.retrackers.Provider
import ru.rentaza.num.retrackers.Request
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.retrackers.filter.FilterTorrent
import ru.rentaza.num.utils.ByteFmt
import ru.rentaza.num.utils.Coroutines
import ru.rentaza.num.utils.Prefs

class MegaPeer : Provider() {

    /**
     * The first alternative captures the total torrent count in group 1. The second captures a
     * count in group 2 and a page count in group 3; parse reads only groups 1 and 3.
     */
    private val pageCountRegex = Regex("""Всего:\s*(\d+)\s*\(max\.\s*\d+\)|Всего\s+(\d+)\s+на\s+(\d+)\s+страницах""")
    /**
     * Matches a day, a word month and a two-digit year, e.g. "5 Мар 24".
     */
    private val dateRegex = Regex("""(\d{1,2})\s+([А-Яа-я]+)\s+(\d{2})""")
    

    /**
     * Prefs is read on every URL build, so a changed host applies to the next request, and an
     * empty setting falls back to the default.
     */
    private fun getHost(): String = Prefs.megapeerHost.ifEmpty { "https://megapeer.vip" }

    override suspend fun find(request: String): List<Torrent> {
        if (!Prefs.isMegapeerEnabled) return emptyList()

        val name = fixRequest(request)
        // The search parameter is form-encoded in cp1251, so spaces become '+'.
        val encodedName = withContext(Dispatchers.IO) { URLEncoder.encode(name, "cp1251") }
        val url = "${getHost()}/browse.php?search=$encodedName&age=&cat=&stype=0&sort=0&ascdesc=0"
        
        val result = parse(url)
        val torrents = mutableListOf<Torrent>()
        torrents.addAll(result.first)
        
        // The first URL carries no page parameter, and later pages use page=1 to count-1. With a
        // count of 3, page=1 and page=2 are fetched; with 0 or 1, nothing more is fetched.
        for (page in 1 until result.second) {
            val pageUrl = "${getHost()}/browse.php?search=$encodedName&age=&cat=&stype=0&sort=0&ascdesc=0&page=$page"
            torrents.addAll(parse(pageUrl).first)
        }
        
        return torrents
    }

    override suspend fun find(request: Request): List<Torrent> {
        if (!Prefs.isMegapeerEnabled) return emptyList()

        val torrents = mutableListOf<TorrentMegapeer>()

        // Each id is sent as the cat parameter. The first pair depends on whether the type is
        // "tv", the last three ids are always queried, and the results are concatenated in call
        // order.
        if (request.type == "tv") {
            torrents.addAll(findMPeer(request, "6"))
            torrents.addAll(findMPeer(request, "5"))
        } else {
            torrents.addAll(findMPeer(request, "80"))
            torrents.addAll(findMPeer(request, "79"))
        }
        torrents.addAll(findMPeer(request, "76"))
        torrents.addAll(findMPeer(request, "55"))
        torrents.addAll(findMPeer(request, "57"))

        // Every input is a TorrentMegapeer, and the cast in the loop below relies on that.
        val filtered = FilterTorrent.filterList(torrents, request)

        // Reading the description starts loading details; wait for all of them below
        filtered.forEach { t ->
            (t as TorrentMegapeer).getDescription()
        }
        Coroutines.join("MegaPeerInfo")

        return filtered
    }

    private suspend fun findMPeer(request: Request, category: String): List<TorrentMegapeer> {
        Log.d("MegaPeer", "findMPeer(r:$request, c:$category)")
        
        // The local and original titles are joined when they differ, e.g. "Брат Brother".
        var name = request.name
        if (name != request.orig_name && request.orig_name.isNotEmpty())
            name += " ${request.orig_name}"
            
        var encodedName = withContext(Dispatchers.IO) {URLEncoder.encode(name, "cp1251")}
        var year = "${request.year}"
        var url = "${getHost()}/browse.php?search=$encodedName&age=$year&cat=$category&stype=0&sort=0&ascdesc=0"
        // The first attempt filters by year and category.
        var result = parse(url)

        // Fallbacks run in order: same name without a year, then the local name alone, then the
        // original name alone. Each step runs only if the previous one found nothing.
        if (result.first.isEmpty()) {
            url = "${getHost()}/browse.php?search=$encodedName&age=&cat=$category&stype=0&sort=0&ascdesc=0"
            result = parse(url)
            if (result.first.isNotEmpty()) {
                year = ""
            } else {
                year = ""
                name = request.name
                encodedName = withContext(Dispatchers.IO) { URLEncoder.encode(name, "cp1251") }
                url = "${getHost()}/browse.php?search=$encodedName&age=&cat=$category&stype=0&sort=0&ascdesc=0"
                result = parse(url)
                if (result.first.isEmpty() && request.orig_name.isNotEmpty()) {
                    name = request.orig_name
                    encodedName = withContext(Dispatchers.IO) { URLEncoder.encode(name, "cp1251") }
                    url = "${getHost()}/browse.php?search=$encodedName&age=&cat=$category&stype=0&sort=0&ascdesc=0"
                    result = parse(url)
                }
            }
        }

        // Reached with an empty result only when every variant failed.
        if (result.first.isEmpty())
            return emptyList()
            
        val page = result.first.toMutableList()

        // Extra pages reuse encodedName and year from the last query that ran, so paging follows
        // the variant that found rows.
        for (p in 1 until result.second) {
            url = "${getHost()}/browse.php?search=$encodedName&age=$year&cat=$category&stype=0&sort=0&ascdesc=0&page=$p"
            page.addAll(parse(url).first)
        }

        return page
    }

    /**
     * Returns the rows and the page count; an empty page gives no rows and 0.
     */
    private suspend fun parse(link: String): Pair<List<TorrentMegapeer>, Int> {
        val html = getPage(link, link)
        if (html.isEmpty()) return Pair(emptyList(), 0)

        // Assumed rows per page: a total of 120 gives ceil(2.4) = 3 pages.
        val byPage = 50

        val mPages = pageCountRegex.find(html)

        // In the second regex alternative group 1 is empty, so total becomes 0 and the page count
        // comes from group 3. Without a match the count is 0.
        val countPage = mPages?.let {
            val total = it.groupValues[1].toIntOrNull() ?: 0
            when {
                total > 0 -> kotlin.math.ceil(total.toDouble() / byPage).toInt()
                it.groupValues[3].isNotEmpty() -> it.groupValues[3].toIntOrNull() ?: 0
                else -> 0
            }
        } ?: 0

        val doc = Jsoup.parse(html)
        val torrents = parseTorrents(doc)
        // The count is zeroed when no rows parsed, so callers neither page through an empty result
        // nor miss findMPeer's emptiness check.
        return Pair(torrents, if (torrents.isEmpty()) 0 else countPage)
    }

    private fun parseTorrents(doc: Document): List<TorrentMegapeer> {
        // Each table_fon row is one torrent. Rows with fewer than four cells, or that throw while
        // parsing, map to null and are dropped.
        return doc.select("tr.table_fon").mapNotNull { row ->
            try {
                val tds = row.select("td")
                if (tds.size >= 4) {
                    val dateText = tds[0].text().trim()
                    val magnetLink = tds[1].selectFirst("a[href^=/download/]")?.attr("href")
                    val fileLink = tds[1].selectFirst("a.url")?.attr("href")
                    val name = tds[1].selectFirst("a.url")?.text()?.trim() ?: ""
                    // With exactly four cells, size is in the third cell and peers in the fourth;
                    // wider rows shift both one cell right.
                    val size = if (tds.size == 4)
                        ByteFmt.localeSize(tds[2].text()) ?: ""
                    else
                        ByteFmt.localeSize(tds[3].text()) ?: ""
                    val seedsLeech = if (tds.size == 4) parsePeers(tds[3].text()) else parsePeers(tds[4].text())

                    TorrentMegapeer().apply {
                        this.name = name
                        date = parseDate(dateText)
                        magnet = "${getHost()}$magnetLink"
                        this.size = size
                        source = "MegaPeer"
                        torrentDescription = "${getHost()}$fileLink"
                        // The pair is (seeds, leechers): leechers go to download and seeds to
                        // upload, and -1 (unparsed) becomes an empty string.
                        download = if (seedsLeech.second != -1) seedsLeech.second.toString() else ""
                        upload = if (seedsLeech.first != -1) seedsLeech.first.toString() else ""
                    }
                } else
                    null
            } catch (e: Exception) {
                Log.e("MegaPeer", "Error parsing torrent row", e)
                null
            }
        }
    }


    /**
     * Dispatches on the runtime type; parseTorrents passes only Strings, and any other type yields
     * (-1, -1).
     */
    fun parsePeers(peersInput: Any): Pair<Int, Int> {
        return when (peersInput) {
            is String -> parseCompactPeers(peersInput)
            is Element -> parseHtmlPeers(peersInput)
            else -> Pair(-1, -1)
        }
    }

    /**
     * Expects exactly two whitespace-separated numbers: "12 3" gives (12, 3), while "12" or "12 3
     * 4" gives (-1, -1). A non-numeric part sets only its own side to -1.
     */
    private fun parseCompactPeers(text: String): Pair<Int, Int> {
        val parts = text.trim().split(Regex("\\s+"))
        return if (parts.size == 2) {
            Pair(parts[0].toIntOrNull() ?: -1, parts[1].toIntOrNull() ?: -1)
        } else {
            Pair(-1, -1)
        }
    }

    /**
     * Searches the element's text for an S or L marker followed by a font tag and digits, with -1
     * for a side not found.
     */
    private fun parseHtmlPeers(element: Element): Pair<Int, Int> {
        val text = element.text()
        val seeds = text.let {
            Regex("S\\s*<font[^>]*>(\\d+)")
                .find(it)?.groupValues?.get(1)?.toIntOrNull() ?: -1
        }
        val leechers = text.let {
            Regex("L\\s*<font[^>]*>(\\d+)")
                .find(it)?.groupValues?.get(1)?.toIntOrNull() ?: -1
        }
        return Pair(seeds, leechers)
    }

    /**
     * Turns "5 Мар 24" into "05.03.2024" by prefixing "20" to the year and swapping in an English
     * month. A string without a match gives "01.01.1970".
     */
    private fun parseDate(dateStr: String): String {
        val match = dateRegex.find(dateStr) ?: return "01.01.1970"
        val day = match.groupValues[1]
        val month = match.groupValues[2]
        val year = "20${match.groupValues[3]}"

        val months = mapOf(
            "Янв" to "Jan", "Фев" to "Feb", "Мар" to "Mar",
            "Апр" to "Apr", "Мая" to "May", "Июн" to "Jun",
            "Июл" to "Jul", "Авг" to "Aug", "Сен" to "Sep",
            "Окт" to "Oct", "Ноя" to "Nov", "Дек" to "Dec"
        )

        // Keys must match exactly, so any other Cyrillic word the regex accepts falls back to
        // January.
        val englishMonth = months[month] ?: "Jan"
        val dateString = "$day $englishMonth $year"

        return try {
            // Locale.US lets the English month abbreviations parse whatever the device locale is.
            val inputFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
            val date = inputFormat.parse(dateString)
            val outputFormat = SimpleDateFormat("dd.MM.yyyy", Locale.US)
            outputFormat.format(date)
        } catch (e: Exception) {
            "01.01.1970"
        }
    }

    /**
     * Strips punctuation, maps separators to spaces and collapses whitespace, e.g. "Spider-Man:
     * (2002)" becomes "Spider Man: 2002"; colons are kept.
     */
    private fun fixRequest(name: String): String {
        return name.replace("!", "")
            .replace("#", "")
            .replace("%", "")
            .replace("@", "")
            .replace("_", " ")
            .replace("-", " ")
            .replace("+", " ")
            .replace("(", "")
            .replace(")", "")
            .replace("/", " ")
            .replace(".", " ")
            .replace(",", " ")
            .replace("π", "")
            .replace("%", "")
            .replace("[", "")
            .replace("]", "")
            .replace("&", "")
            .replace("'", " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
    }
}
