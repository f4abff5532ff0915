// Stand-in for the torrent search servers the app asks: Jackett (jac.red or the jackett_host
// setting; /api/v2.0/indexers/.../results and /api/v2.0/server/config), TorrServer's parser (the
// torrserver_parser_link setting; /search and /echo) and NUMParser (/search on the release server).
// Each searches the torrents of the data set by the words of the query.
package ru.rentaza.num.standin

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Locale
import ru.rentaza.num.standin.StandIns.Response

object TrackerServer {
    const val JACKETT_KEY = "standin-jackett-key"

    private val torrents: List<JsonObject> get() = StandIns.catalog.getAsJsonArray("torrents").map { it.asJsonObject }

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    /** The torrents whose title holds every word of [query]. */
    fun search(query: String): List<JsonObject> {
        val wanted = words(query)
        if (wanted.isEmpty()) return emptyList()
        return torrents.filter { t -> words(t.get("title").asString).containsAll(wanted) }
    }

    private fun magnet(t: JsonObject) = "magnet:?xt=urn:btih:${t.get("hash").asString}"

    fun handle(request: StandIns.Request): Response {
        val path = request.path
        return when {
            path == "/api/v2.0/server/config" -> Response.json(mapOf("api_key" to JACKETT_KEY, "app_version" to "0.22.0"))
            path.startsWith("/api/v2.0/indexers/") && path.endsWith("/results") -> jackett(request.query)
            path == "/search" -> parser(request.query["query"] ?: "")
            path == "/echo" -> Response(200, "text/plain", "MatriX.135".toByteArray())
            else -> Response(404, "text/plain", "not found".toByteArray())
        }
    }

    private fun jackett(q: Map<String, String>): Response {
        if (q["apikey"] != JACKETT_KEY) return Response(401, "text/plain", "bad api key".toByteArray())
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val out = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        return Response.json(mapOf("Results" to search(q["query"] ?: "").map { t ->
            mapOf(
                "Title" to t.get("title").asString, "MagnetUri" to magnet(t), "Link" to null,
                "InfoHash" to t.get("hash").asString, "Size" to t.get("size").asLong,
                "Seeders" to t.get("seeds").asInt, "Peers" to t.get("peers").asInt,
                "PublishDate" to out.format(date.parse(t.get("date").asString)!!),
                "Tracker" to t.get("tracker").asString, "Category" to t.getAsJsonArray("category").map { it.asInt },
                "CategoryDesc" to "", "DownloadVolumeFactor" to 1.0
            )
        }))
    }

    private fun parser(query: String): Response = Response.json(search(query).map { t ->
        mapOf(
            "title" to t.get("title").asString, "createDate" to t.get("date").asString + "T12:00:00+03:00",
            "size" to "%.2f GB".format(Locale.US, t.get("size").asLong / 1073741824.0),
            "seed" to t.get("seeds").asInt, "peer" to t.get("peers").asInt, "tracker" to t.get("tracker").asString,
            "magnet" to magnet(t), "videoQuality" to 0, "audioQuality" to 0
        )
    })
}
