/*
 * Queries a configurable JSON search service for torrents and turns each result into a Torrent for
 * the shared Provider interface. Both find overloads return an empty list when the service link is
 * blank or the parser is off in Prefs. Otherwise they build a search URL, fetch it through getPage
 * and map the JSON in parse. TV and other requests run separate fallback chains of narrower
 * queries, and their results pass through FilterTorrent. A failed fetch yields an empty list
 * rather than an exception.
 */
package ru.rentaza.num.retrackers.numParser

import java.net.URLEncoder
import java.util.Locale

import org.jsoup.Jsoup

import ru.rentaza.num.retrackers.Provider
import ru.rentaza.num.retrackers.Request
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.retrackers.filter.FilterTorrent
import ru.rentaza.num.retrackers.numParser.model.ParserTorrents
import ru.rentaza.num.utils.ByteFmt
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

class NUMParser : Provider() {

    override suspend fun find(request: String): List<Torrent> {
        if (Prefs.dataSourceLink.isBlank() || !Prefs.isNUMParserEnable)
            return emptyList()
        // The free-text overload skips both the fallback chain and FilterTorrent. The query is
        // URL-encoded as UTF-8 so spaces and non-ASCII text survive in the query string.
        return parse("${Prefs.dataSourceLink}/search?query=${URLEncoder.encode(request, "UTF-8")}")
    }

    override suspend fun find(request: Request): List<Torrent> {
        if (Prefs.dataSourceLink.isBlank() || !Prefs.isNUMParserEnable)
            return emptyList()

        // Only the exact type "tv" takes the TV chain; any other type, including an empty one, is
        // searched as a movie.
        val list = if (request.type == "tv")
            findTV(request)
        else
            findMov(request)

        return FilterTorrent.filterList(list, request)
    }

    private suspend fun findTV(request: Request): List<Torrent> {
        val names = ArrayList<String>()
        var res: List<Torrent>
        names.add(request.name)
        // The original name is added only when it is non-empty and differs from the name, so the
        // combined query never repeats a title.
        if (request.orig_name != request.name && request.orig_name.isNotEmpty())
            names.add(request.orig_name)

        // search by name and orig_name
        var query = names.joinToString(" ")
        res = parse("${Prefs.dataSourceLink}/search?query=${URLEncoder.encode(query, "UTF-8")}")
        if (res.isNotEmpty())
            return res

        // search by name
        query = request.name
        // Each fallback replaces res rather than merging with it, so only the last query's hits
        // are returned.
        res = parse("${Prefs.dataSourceLink}/search?query=${URLEncoder.encode(query, "UTF-8")}")
        if (res.isNotEmpty() || request.orig_name.isEmpty())
            return res

        // search by orig_name
        query = request.orig_name
        res = parse("${Prefs.dataSourceLink}/search?query=${URLEncoder.encode(query, "UTF-8")}")
        if (res.isEmpty())
            return emptyList()
        return res
    }

    private suspend fun findMov(request: Request): List<Torrent> {
        val names = ArrayList<String>()
        val year = request.year

        names.add(request.name)
        if (request.orig_name != request.name && request.orig_name.isNotEmpty())
            names.add(request.orig_name)

        // search by name and orig_name with year
        var query = names.joinToString(" ")
        // Only this first query carries the year; the later fallbacks search bare titles.
        var res = parse("${Prefs.dataSourceLink}/search?query=${URLEncoder.encode("$query $year", "UTF-8")}").toMutableList()
        if (res.isNotEmpty()) {
            addMissing(res)
            // Five or fewer hits count as too few, so the chain goes on to a broader query: 5 hits
            // fall through, while 6 return at once.
            if (res.size > 5) return res
        }

        // search by name, unless the first query was the name alone
        if (query != request.name) {
            query = request.name
            res = parse("${Prefs.dataSourceLink}/search?query=${URLEncoder.encode(query, "UTF-8")}").toMutableList()
            if (res.isNotEmpty()) {
                addMissing(res)
                if (res.size > 5) return res
            }
        }

        // search by orig_name
        if (query == request.orig_name || request.orig_name.isEmpty()) return res
        query = request.orig_name
        res = parse("${Prefs.dataSourceLink}/search?query=${URLEncoder.encode(query, "UTF-8")}").toMutableList()
        if (res.isEmpty()) return res

        addMissing(res)
        return res
    }

    private fun addMissing(list: MutableList<Torrent>) {
        val missing = ArrayList<Torrent>()
        list.forEach {
            val mag = list.map { item -> item.magnet }
            if (!mag.contains(it.magnet))
                missing.add(it)
        }
        list.addAll(missing)
    }

    private suspend fun parse(link: String): MutableList<Torrent> {
        if (link.isBlank()) return mutableListOf()

        val result = ArrayList<Torrent>()
        val json = try {
            // Any exception from the request, such as a timeout, becomes an empty body and
            // therefore an empty list.
            getPage(link, "")
        } catch (e: Exception) {
            ""
        }

        if (json.isNotEmpty()) {
            Utils.getJson(json, ParserTorrents::class.java)?.forEach { r ->
                val torrent = Torrent()
                // Runs of whitespace, including newlines, collapse to single spaces.
                torrent.name = r.title.replace(Regex("(\\s)+"), " ").trim()
                torrent.date = fixDate(r.createDate)
                torrent.size = ByteFmt.localeSize(r.size) ?: ""
                torrent.upload = r.seed.toString()
                torrent.download = r.peer.toString()
                // Locale.ROOT keeps lowercasing independent of the device locale.
                val source = r.tracker.lowercase(Locale.ROOT)
                torrent.source = "NUMParser [${source}]"
                torrent.quality = r.videoQuality
                torrent.voice = r.audioQuality
                torrent.magnet = r.magnet
                result.add(torrent)
            }
        }
        return result
    }

    override suspend fun getPage(link: String, referer: String): String {
        // Jsoup rejects non-HTML content types by default, and ignoreContentType lets the JSON
        // body through. The request times out after 5000 ms.
        val response = Jsoup.connect(link)
            .ignoreContentType(true)
            .timeout(5000)
            .execute()
        return response.body()
    }

    // "yyyy-MM-dd..." -> "dd.MM.yyyy"
    private fun fixDate(date: String): String {
        // At least ten characters are needed. The fields are sliced by position with no format
        // check, so any time suffix is dropped and shorter input yields an empty string.
        if (date.length > 9) {
            val d = date.substring(0, 10)
            return d.substring(8, 10) + "." + d.substring(5, 7) + "." + d.substring(0, 4)
        }
        return ""
    }

}
