/*
 * Searches a TorrServer search endpoint, whose base link comes from Prefs, and turns its JSON
 * results into Torrent objects. Both find overloads return an empty list when the parser is
 * disabled in Prefs; the Request overload picks a TV or movie strategy and passes its list through
 * FilterTorrent. Each strategy sends one or more queries built from the title, the original title
 * and, for movies, the year. parse fetches each query URL through getPage and maps every parsed
 * item to a Torrent.
 */
package ru.rentaza.num.retrackers.torrserver

import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlinx.coroutines.runInterruptible

import org.jsoup.Jsoup

import ru.rentaza.num.retrackers.Provider
import ru.rentaza.num.retrackers.Request
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.retrackers.filter.FilterTorrent
import ru.rentaza.num.retrackers.numParser.model.ParserTorrents
import ru.rentaza.num.utils.ByteFmt
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

class TSParser(): Provider() {
    private val TAG = "TSParser"
    override suspend fun find(request: String): List<Torrent> {
        if(Prefs.isTSParserEnable)
            // The plain-string search sends the text unchanged as a single query and applies no
            // FilterTorrent step.
            return parse(Prefs.getTSLink() + "/search?query=" + URLEncoder.encode(request, "UTF-8"))
        return emptyList()
    }

    override suspend fun find(request: Request): List<Torrent> {
        if (!Prefs.isTSParserEnable)
            return emptyList()
            
        val res = if (request.type == "tv") findTV(request)
                        else findMov(request)
        
        return FilterTorrent.filterList(res, request)
    }

    private suspend fun findTV(request: Request): List<Torrent> {
        var name = request.name
        // Joins both titles when they differ and an original exists, so a title "A" with original
        // "B" is searched as "A B".
        if (name != request.orig_name && request.orig_name.isNotEmpty())
            name += " " + request.orig_name

        var parseLink = Prefs.getTSLink() + "/search?query=" + URLEncoder.encode(name, "UTF-8")
        var result = parse(parseLink)
        if (result.isNotEmpty())
            return result

        //Если ничего не нашли
        name = request.name
        // Falls back to the local title alone; if that also finds nothing and there is no original
        // title, the empty result is returned.
        parseLink = Prefs.getTSLink() + "/search?query=" + URLEncoder.encode(name, "UTF-8")
        result = parse(parseLink)
        if (result.isNotEmpty() || request.orig_name.isEmpty())
            return result

        // Last attempt uses only the original title.
        parseLink = Prefs.getTSLink() + "/search?query=" + URLEncoder.encode(request.orig_name, "UTF-8")
        result = parse(parseLink)
        if (result.isEmpty())
            return emptyList()

        return result
    }

    private suspend fun findMov(request: Request): List<Torrent> {
        val year = request.year

        var name = request.name
        if (name != request.orig_name && request.orig_name.isNotEmpty())
            name += " " + request.orig_name

        // The year is appended only to this first, combined query; later queries omit it.
        var parseLink = Prefs.getTSLink() + "/search?query=" + URLEncoder.encode(name + " " + year, "UTF-8")
        val result = parse(parseLink).toMutableList()
        if (result.isNotEmpty()) {
            val list = mutableListOf<Torrent>()
            for (res in result)
                if (res.magnet !in result.map { it.magnet })
                    list += res
            result += list
            // More than five results ends the search early; otherwise later queries add to the
            // same list.
            if (result.size > 5)
                return result
        }

        // A second query only makes sense when the first used both titles, and name is reset here
        // so the check below compares against the local title.
        if (name != request.name) {
            name = request.name
            parseLink = Prefs.getTSLink() + "/search?query=" + URLEncoder.encode(name, "UTF-8")
            val found = parse(parseLink)
            if (found.isNotEmpty()) {
                val list = mutableListOf<Torrent>()
                for (res in found)
                    // Only torrents whose magnet is not already collected are added, so the same
                    // release found by several queries appears once.
                    if (res.magnet !in result.map { it.magnet })
                        list += res
                result += list
                if (result.size > 5)
                    return result
            }
        }

        // Skips the original-title query when it would repeat the local-title query or when no
        // original title exists.
        if (name == request.orig_name || request.orig_name.isEmpty())
            return result

        parseLink = Prefs.getTSLink() + "/search?query=" + URLEncoder.encode(request.orig_name, "UTF-8")
        val found = parse(parseLink)
        val list = mutableListOf<Torrent>()
        for (res in found)
            if (res.magnet !in result.map { it.magnet })
                list += res

        result += list
        return result
    }

    private suspend fun parse(link: String): List<Torrent> {
        if (link.isBlank())
            return emptyList()
        val torrents = ArrayList<Torrent>()

        val html = getPage(link, "")
        if (html.isNotEmpty()) {
            val json = Utils.getJson(html, ParserTorrents::class.java)

            if (json != null) {
                for (tr in json) {
                    val torrent = Torrent()
                    // Collapses every run of whitespace into one space and trims the ends.
                    torrent.name = tr.title.replace("(\\s)+".toRegex(), " ").trim()
                    torrent.date = fixDate(tr.createDate)
                    torrent.size = ByteFmt.localeSize(tr.size) ?: ""
                    torrent.upload = tr.seed.toString()
                    torrent.download = tr.peer.toString()
                    torrent.source = "TorrServer [${tr.tracker.lowercase()}]"
                    torrent.quality = tr.videoQuality
                    torrent.voice = tr.audioQuality
                    torrent.magnet = tr.magnet
                    torrents.add(torrent)
                }
            }
        }

        Utils.debugLog(TAG, "parse: $link [results: " + torrents.size + "]")
        return torrents
    }

    /**
     * runInterruptible runs the blocking Jsoup call so that coroutine cancellation interrupts it,
     * with a 15000 ms timeout; an Authorization header is sent only when Prefs holds a non-empty
     * value.
     */
    override suspend fun getPage(link: String, referer: String): String {
        return runInterruptible {
            try {
                val conn = Jsoup.connect(link)
                    .ignoreContentType(true)
                    .timeout(15000)
                val auth = Prefs.getAuthTS()
                if (auth.isNotEmpty())
                    conn.header("Authorization", auth)
                return@runInterruptible conn.execute().body()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Utils.debugLog(TAG, "getPage error: " + e.message)
                throw e
            }
        }
    }

    /**
     * Reorders a leading "YYYY-MM-DD" into "DD.MM.YYYY" and drops any time part; strings shorter
     * than 10 characters become "".
     */
    private fun fixDate(date: String): String {
        if (date.length > 9) {
            val res = date.substring(0, 10)
            return res.substring(8, 10) + "." + res.substring(5, 7) + "." + res.substring(0, 4)
        }
        return ""
    }
}
