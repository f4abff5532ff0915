/*
 * Searches a configurable Torrs host for torrents and turns the JSON answer into Torrent entries.
 * A Request search goes through findReq, which calls parse with several query and media-type
 * combinations until one leaves results. parse fetches the page through the cached getPage,
 * decodes it and keeps the entries that pass isKeep. Network and host failures end as empty lists
 * rather than errors.
 */
package ru.rentaza.num.retrackers.torrs

import org.jsoup.Jsoup
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.retrackers.Provider
import ru.rentaza.num.retrackers.RKNException
import ru.rentaza.num.retrackers.Request
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.retrackers.filter.FilterTorrent
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils
import java.net.URLEncoder

class Torrs : Provider() {

    /**
     * With the isTorrsASF preference on, Russian-language users lose toloka entries, and
     * Ukrainian-language users keep only toloka entries or titles containing "ukr". After that, an
     * empty media type keeps everything and anime-typed entries always pass. Otherwise "movie"
     * keeps entries whose seasons are null or empty, "tv" keeps entries with at least one season,
     * and any other type drops the entry.
     */
    private fun isKeep(mt: String, t: TorrsT): Boolean {
        if (Prefs.isTorrsASF && TMDB.lang in listOf("ru", "uk")) {
            if (TMDB.lang == "ru" && t.trackerName == "toloka")
                return false
            // An entry with no title holds no "ukr", so it is dropped unless it is from toloka.
            if (TMDB.lang == "uk" && t.title?.lowercase()?.contains("ukr") != true && t.trackerName != "toloka")
                return false
        }
        if (mt.isEmpty())
            return true
        if (t.types?.contains("anime") == true)
            return true

        return when (mt) {
            "movie" -> t.seasons?.isEmpty() ?: true
            "tv" -> t.seasons?.isNotEmpty() ?: false
            else -> false
        }
    }

    private fun getHost(): String {
        return Prefs.torrsHost
    }

    override fun find(request: Request): List<Torrent> {
        if (!Prefs.isTorrsEnabled)
            return emptyList()

        return findReq(request)
    }

    /**
     * Free-text search: an empty media type makes isKeep skip the movie/tv check.
     */
    override fun find(request: String): List<Torrent> {
        if (!Prefs.isTorrsEnabled)
            return emptyList()

        val torrs = parse(request, "")
        if (torrs.isNotEmpty())
            return torrs
        return parse(request, "")
    }

    private fun findReq(request: Request): List<Torrent> {
        // Blank when it matches the name, which skips every original-name attempt below.
        val orig_name = if (request.name == request.orig_name)
            ""
        else
            request.orig_name
        // The attempts run in order: the name, then the original name, with the request's media
        // type, and finally both without a media type. Entries lacking a magnet are discarded at
        // each step.
        var torrs = mutableListOf<Torrent>()
        torrs =
            FilterTorrent.filterList(parse(request.name, request.type), request).filter { it.magnet.isNotEmpty() }
                .toMutableList()

        if (torrs.isEmpty() && orig_name.isNotEmpty())
            torrs = FilterTorrent.filterList(parse(orig_name, request.type), request)
                .filter { it.magnet.isNotEmpty() }
                .toMutableList()

        if (torrs.isEmpty())
            torrs = FilterTorrent.filterList(parse(request.name, request.type), request)
                .filter { it.magnet.isNotEmpty() }
                .toMutableList()

        if (torrs.isEmpty() && orig_name.isNotEmpty())
            torrs = FilterTorrent.filterList(parse(orig_name, request.type), request)
                .filter { it.magnet.isNotEmpty() }
                .toMutableList()

        if (torrs.isEmpty())
            torrs = FilterTorrent.filterList(parse(request.name, ""), request)
                .filter { it.magnet.isNotEmpty() }
                .toMutableList()

        if (torrs.isEmpty() && orig_name.isNotEmpty())
            torrs = FilterTorrent.filterList(parse(orig_name, ""), request)
                .filter { it.magnet.isNotEmpty() }
                .toMutableList()

        return torrs
    }

    private fun parse(query: String, mt: String): List<TorrentTorrs> {
        val host = getHost()
        if (host.isBlank())
            return emptyList()

        val torrents = mutableListOf<TorrentTorrs>()
        // The query is trimmed and URL-encoded as UTF-8, so " a b " is sent as query=a+b.
        val url = host + "/search?" +
                "query=" + URLEncoder.encode(query.trim(), "UTF-8")

        // Any failure, including RKNException, is treated as an empty page, which gives an empty
        // list.
        val html = try {
            getPage(url)
        } catch (e: Exception) {
            ""
        }
        if (html.isNotEmpty()) {
            val json = Utils.getJson(html, Array<TorrsT>::class.java)
            json?.forEach { t ->
                if (isKeep(mt, t))
                    torrents.add(TorrentTorrs.fromTorrs(t))
            }
        }

        return torrents
    }

    override fun getPage(link: String, referer: String): String {
        // Cached for 3 hours
        return Cache.get(link, 10800000L) {
            val connect = Jsoup
                .connect(link)
                .ignoreContentType(true)
                .timeout(15000)
            if (!Utils.isBrokenTCL) connect.headers(
                mutableMapOf(
                    "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/106.0.0.0 Safari/537.36 NUM",
                    "Connection" to "close"
                )
            )

            if (referer.isNotEmpty())
                connect.referrer(referer)

            var body: String
            connect.execute().also {
                // A 300–308 status raises RKNException carrying the host of the response URL.
                if (it.statusCode() in 300..308) {
                    throw RKNException(it.url().host)
                }
                body = it.body()
            }
            if (body == "null")
                body = ""
            // A literal "null" body or any body under 256 characters counts as no result, and the
            // lambda returns an empty string.
            if (body.length < 256)
                return@get ""
            body
        } ?: ""
    }
}
