// Stand-in for the torrent search servers the app asks: Jackett (jac.red or the jackett_host
// setting; /api/v2.0/indexers/.../results, /api/v2.0/server/config and the .torrent files of its
// links), TorrServer's parser (the torrserver_parser_link setting; /search and /echo), NUMParser
// (/search on the release server), rutor and megapeer (the rutor_host and megapeer_host settings;
// search pages and megapeer's detail pages) and ThePirateBay (thepiratebay10.xyz).
// Each searches the torrents of the data set by the words of the query, a word "a|b" matching
// either; a torrent's info-hash is that of the .torrent file made for it.
package ru.rentaza.num.standin

import com.google.gson.JsonObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import ru.rentaza.num.standin.StandIns.Response

/**
 * Builds tracker and search answers from the data set's torrents. handle picks a format by host
 * and path, search() matches titles word by word, and every format names a torrent by the
 * info-hash of the .torrent that bencode builds for it. Seeds, peers and dates are the data set's
 * figures, not live tracker data.
 */
object TrackerServer {
    const val JACKETT_KEY = "standin-jackett-key"

    private val torrents: List<JsonObject> get() = StandIns.catalog.getAsJsonArray("torrents").map { it.asJsonObject }

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    /** The torrents whose title holds every word of [query]. */
    fun search(query: String): List<JsonObject> {
        val terms = query.split(Regex("\\s+")).filter { words(it).isNotEmpty() }
        if (terms.isEmpty()) return emptyList()
        return torrents.filter { t ->
            val have = words(t.get("title").asString)
            terms.all { term -> term.split('|').any { words(it).isNotEmpty() && have.containsAll(words(it)) } }
        }
    }

    private fun bencode(v: Any): ByteArray = when (v) {
        is Long -> "i${v}e".toByteArray()
        is String -> bencode(v.toByteArray())
        is ByteArray -> "${v.size}:".toByteArray() + v
        is List<*> -> v.fold("l".toByteArray()) { out, x -> out + bencode(x!!) } + "e".toByteArray()
        is Map<*, *> -> v.toSortedMap(compareBy { it as String }).entries
            .fold("d".toByteArray()) { out, (k, x) -> out + bencode(k!!) + bencode(x!!) } + "e".toByteArray()
        else -> throw IllegalArgumentException(v.toString())
    }

    private fun sha1(bytes: ByteArray) = MessageDigest.getInstance("SHA-1").digest(bytes)

    /**
     * One piece as long as the whole file, its hash taken from the title, whereas in a BitTorrent
     * file pieces holds the SHA-1 of each piece of the content.
     */
    private fun info(t: JsonObject) = mapOf(
        "name" to t.get("title").asString, "length" to t.get("size").asLong,
        "piece length" to t.get("size").asLong, "pieces" to sha1(t.get("title").asString.toByteArray())
    )

    private fun torrentFile(t: JsonObject) = bencode(mapOf("announce-list" to listOf(listOf(ANNOUNCE)), "info" to info(t)))

    const val ANNOUNCE = "http://tracker.example/announce"

    fun infoHash(t: JsonObject): String = sha1(bencode(info(t))).joinToString("") { "%02x".format(it) }

    fun infoHash(title: String): String = infoHash(torrents.first { it.get("title").asString == title })

    private fun magnet(t: JsonObject) = "magnet:?xt=urn:btih:${infoHash(t)}"

    private fun byHash(hash: String) = torrents.firstOrNull { infoHash(it) == hash }

    private fun size(bytes: Long) = "%.2f GB".format(Locale.US, bytes / 1073741824.0)

    private fun date(t: JsonObject, pattern: String, locale: Locale = Locale.US) =
        SimpleDateFormat(pattern, locale).format(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(t.get("date").asString)!!)

    /** The data set's categories are Newznab's, 2000 movies and 5000 series. */
    private fun category(t: JsonObject) = t.getAsJsonArray("category").first().asInt / 1000 * 1000

    /** The parsers take pages under 1 KB for a tracker's block page; real result pages are larger. */
    private fun page(body: String) = Response(200, "text/html; charset=utf-8",
        "<html><head><title>search</title></head><body>$body<!--${" ".repeat(1024)}--></body></html>".toByteArray())

    fun handle(request: StandIns.Request): Response {
        val path = request.path
        return when {
            request.host == "rutor.example" && path.startsWith("/search/") -> rutor(path)
            request.host == "megapeer.example" && path == "/browse.php" -> megapeer(request.query("windows-1251"))
            request.host == "megapeer.example" && path.startsWith("/torrent/") -> megapeerDetails(path.split('/')[2])
            request.host == "thepiratebay10.xyz" && path.startsWith("/search/") -> tpb(path)
            path.startsWith("/dl/") -> byHash(path.removePrefix("/dl/").removeSuffix(".torrent"))
                ?.let { Response(200, "application/x-bittorrent", torrentFile(it)) } ?: Response.missing()
            // Only two fields, the version fixed, where Jackett's server config carries many more
            // settings.
            path == "/api/v2.0/server/config" -> Response.json(mapOf("api_key" to JACKETT_KEY, "app_version" to "0.22.0"))
            path.startsWith("/api/v2.0/indexers/") && path.endsWith("/results") -> jackett(request.query)
            path == "/search" -> parser(request.query["query"] ?: "")
            // The TorrServer version of the data set's update list
            path == "/echo" -> Response(200, "text/plain", StandIns.catalog.getAsJsonObject("updates").getAsJsonArray("torrserve")
                .first().asJsonObject.get("version").asString.toByteArray())
            else -> Response.missing()
        }
    }

    private fun jackett(q: Map<String, String>): Response {
        if (q["apikey"] != JACKETT_KEY) return Response(401, "text/plain", "bad api key".toByteArray())
        // kinozal gives no magnets, only its .torrent files
        return Response.json(mapOf("Results" to search(q["query"] ?: "").map { t ->
            val file = t.get("tracker").asString == "kinozal"
            // CategoryDesc is always empty and DownloadVolumeFactor always 1.0, whereas Jackett
            // fills them for each result.
            mapOf(
                "Title" to t.get("title").asString, "MagnetUri" to magnet(t).takeUnless { file },
                "Link" to "http://jac.red/dl/${infoHash(t)}.torrent".takeIf { file },
                "InfoHash" to infoHash(t).takeUnless { file }, "Size" to t.get("size").asLong,
                "Seeders" to t.get("seeds").asInt, "Peers" to t.get("peers").asInt,
                "PublishDate" to date(t, "yyyy-MM-dd'T'HH:mm:ss"),
                "Tracker" to t.get("tracker").asString, "Category" to t.getAsJsonArray("category").map { it.asInt },
                "CategoryDesc" to "", "DownloadVolumeFactor" to 1.0
            )
        }))
    }

    private fun parser(query: String): Response = Response.json(search(query).map { t ->
        mapOf(
            "title" to t.get("title").asString, "createDate" to t.get("date").asString + "T12:00:00+03:00",
            "size" to size(t.get("size").asLong),
            "seed" to t.get("seeds").asInt, "peer" to t.get("peers").asInt, "tracker" to t.get("tracker").asString,
            "magnet" to magnet(t), "videoQuality" to 0, "audioQuality" to 0
        )
    })

    /** rutor: /search/<page>/<category>/100/0/<query>, 100 rows a page. */
    private fun rutor(path: String): Response {
        val parts = path.split('/', limit = 7)
        val cat = mapOf("1" to 2000, "4" to 5000) // foreign films and series
        val found = search(parts[6]).filter { parts[3] == "0" || cat[parts[3]] == category(it) }
        // Download and detail links carry the row index rather than a torrent id as rutor's do, so
        // they name no particular torrent.
        val rows = found.drop(parts[2].toInt() * 100).take(100).mapIndexed { i, t ->
            "<tr class=\"${if (i % 2 == 0) "gai" else "tum"}\"><td>${ruDate(t, "&nbsp;", "Май")}</td>" +
                "<td><a class=\"downgif\" href=\"/download/$i\">D</a><a href=\"${magnet(t)}\">M</a><a href=\"/torrent/$i\">${t.get("title").asString}</a></td>" +
                "<td align=\"right\">${size(t.get("size").asLong)}</td>" +
                "<td align=\"center\"><span class=\"green\">${t.get("seeds").asInt}</span> <span class=\"red\">${t.get("peers").asInt}</span></td></tr>"
        }
        return page("<div id=\"index\"><b>Результатов поиска ${found.size} </b><table>${rows.joinToString("")}</table></div>")
    }

    /** "01 Апр 25": rutor writes May "Май", megapeer "Мая". */
    private fun ruDate(t: JsonObject, space: String, may: String): String {
        val months = listOf("Янв", "Фев", "Мар", "Апр", may, "Июн", "Июл", "Авг", "Сен", "Окт", "Ноя", "Дек")
        return listOf(date(t, "dd"), months[date(t, "M").toInt() - 1], date(t, "yy")).joinToString(space)
    }

    /** megapeer: browse.php?search=<cp1251>&age=<year>&cat=<category>[&page=N], 50 rows a page, peers on the detail page. */
    private fun megapeer(q: Map<String, String>): Response {
        val cat = mapOf("80" to 2000, "6" to 5000)
        val found = search(q["search"] ?: "").filter { t ->
            (q["cat"].isNullOrEmpty() || cat[q["cat"]] == category(t)) &&
                (q["age"].isNullOrEmpty() || t.get("date").asString.startsWith(q["age"]!!) || words(t.get("title").asString).contains(q["age"]))
        }
        val rows = found.drop((q["page"]?.toInt() ?: 0) * 50).take(50).map { t ->
            val id = infoHash(t)
            "<tr class=\"table_fon\"><td>${ruDate(t, " ", "Мая")}</td>" +
                "<td><a href=\"/download/$id\">D</a> <a class=\"url\" href=\"/torrent/$id/t\">${t.get("title").asString}</a></td>" +
                "<td>${size(t.get("size").asLong)}</td><td></td></tr>"
        }
        return page("Всего: ${found.size} (max. 500)<table>${rows.joinToString("")}</table>")
    }

    private fun megapeerDetails(id: String): Response {
        val t = byHash(id) ?: return Response.missing()
        return page("<div id=\"download\"><a href=\"${magnet(t)}\">magnet</a></div><table id=\"details\">" +
            "<tr><td>Раздают</td><td>${t.get("seeds").asInt}</td></tr><tr><td>Качают</td><td>${t.get("peers").asInt}</td></tr></table>")
    }

    /** ThePirateBay: /search/<query>/<page>/99/200, 30 rows a page. */
    private fun tpb(path: String): Response {
        val parts = path.removePrefix("/search/").split('/')
        val found = search(parts.dropLast(3).joinToString("/"))
        // Every row links to /torrent/1 with the type Video and the uploader anonymous, unlike
        // ThePirateBay's own rows.
        val rows = found.drop((parts[parts.size - 3].toInt() - 1) * 30).take(30).map { t ->
            "<tr><td class=\"vertTh\">Video</td><td><div class=\"detName\"><a href=\"/torrent/1\">${t.get("title").asString}</a></div></td>" +
                "<td>Uploaded ${date(t, "MM-dd yyyy")}</td><td><a href=\"${magnet(t)}\">magnet</a></td>" +
                "<td>Size ${size(t.get("size").asLong).replace("B", "iB")}</td><td>${t.get("seeds").asInt}</td><td>${t.get("peers").asInt}</td><td>anonymous</td></tr>"
        }
        return page("<h2><span>Search results</span> Displaying hits (approx ${found.size} found)</h2>" +
            "<table id=\"searchResult\"><tr class=\"header\"><th>Type</th><th>Name</th></tr>${rows.joinToString("")}</table>")
    }
}
