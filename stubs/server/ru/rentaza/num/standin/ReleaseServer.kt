// Stand-in for the app's release server (releases.example, or the data_source_link setting): the
// release lists of each category and year and the curated collections, gzipped as the app reads
// them, the API address lists, and the update lists of the app and TorrServe with their APKs, all
// worked out from the data set. A test may make one path fail (StandIns.fault).
package ru.rentaza.num.standin

import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPOutputStream
import ru.rentaza.num.standin.StandIns.Response

object ReleaseServer {
    /** The list files and the list of the data set each one holds. */
    private val lists = mapOf(
        "movies_id" to "movies", "tv_id" to "serials", "cartoons_id" to "cartoons", "cartoons_tv_id" to "cartoonstv",
        "anime_id" to "anime", "legends_id" to "legends", "4k_id" to "4k"
    )

    private val titles: List<JsonObject> get() = StandIns.catalog.getAsJsonArray("titles").map { it.asJsonObject }

    fun handle(request: StandIns.Request): Response {
        val path = request.path
        when (StandIns.fault(path)) {
            "missing" -> return Response.missing()
            "broken" -> return Response(200, "application/json", "[{\"version\": ".toByteArray())
        }
        return when {
            path == "/num/version.json" -> Response.json(StandIns.catalog.getAsJsonObject("updates").getAsJsonArray("num"))
            path == "/torr/apk_release.json" -> Response.json(StandIns.catalog.getAsJsonObject("updates").getAsJsonArray("torrserve"))
            path.startsWith("/apk/") -> apk(path.removePrefix("/apk/"))
            path == "/num/biplist.txt" -> text(StandIns.catalog.getAsJsonArray("blocked_ips").joinToString("\n") { it.asString })
            path == "/num/wiplist.txt" -> text(StandIns.catalog.getAsJsonArray("white_ips").joinToString("\n") { it.asString })
            path.startsWith("/releases/collections_") && path.endsWith(".json") ->
                curated(path.removePrefix("/releases/collections_").removeSuffix(".json"))
            path.startsWith("/releases/") && path.endsWith(".json") -> releases(path.removePrefix("/releases/").removeSuffix(".json"))
            path.startsWith("/collections/") -> poster(path)
            path == "/search" -> TrackerServer.handle(request)
            else -> Response.missing()
        }
    }

    /** An APK of the size the data set gives it; its bytes are the file name repeated. */
    private fun apk(name: String): Response {
        val size = StandIns.catalog.getAsJsonObject("updates").getAsJsonObject("apks").get(name)?.asInt
            ?: return Response(404, "text/plain", "no such file".toByteArray())
        val pattern = name.toByteArray()
        val body = ByteArray(size) { pattern[it % pattern.size] }
        return Response(200, "application/vnd.android.package-archive", body, cut = StandIns.fault("/apk/$name") == "cut")
    }

    private fun text(value: String) = Response(200, "text/plain; charset=utf-8", value.toByteArray())

    private fun gzip(value: Any): Response {
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(com.google.gson.Gson().toJson(value).toByteArray()) }
        return Response(200, "application/octet-stream", out.toByteArray())
    }

    private fun JsonObject.str(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun date(t: JsonObject) = t.str("release_date") ?: t.str("first_air_date") ?: ""

    /** movies_id, tv_id, ... or movies_id_<year>: the titles of that list, newest first. */
    private fun releases(name: String): Response {
        val year = name.removePrefix("movies_id_").takeIf { name.startsWith("movies_id_") }
        val items = when {
            year != null -> titles.filter { it.str("media_type") == "movie" && date(it).startsWith(year) }
            lists.containsKey(name) -> titles.filter { t -> t.getAsJsonArray("lists").any { it.asString == lists[name] } }
            else -> return Response(404, "text/plain", "no such list".toByteArray())
        }.sortedByDescending { date(it) }
        val now = Date()
        return gzip(
            mapOf(
                "date" to SimpleDateFormat("dd.MM.yyyy", Locale.US).format(now),
                "time" to SimpleDateFormat("HH:mm", Locale.US).format(now),
                "items" to items.map { tmdbId(it) }
            )
        )
    }

    private fun tmdbId(t: JsonObject) = mapOf(
        "id" to t.get("id").asInt,
        "media_type" to t.str("media_type"),
        "genre_ids" to t.getAsJsonArray("genre_ids").map { it.asInt },
        "vote_average" to t.get("vote_average").asDouble,
        "vote_count" to t.get("vote_count").asInt,
        "origin_country" to t.getAsJsonArray("origin_country").map { it.asString },
        "release_date" to date(t)
    )

    /** The curated collections of a source, their titles as id and type. */
    private fun curated(source: String): Response {
        val collections = StandIns.catalog.getAsJsonObject("curated").getAsJsonArray(source)
            ?: return Response(404, "text/plain", "no such source".toByteArray())
        return gzip(collections.map { it.asJsonObject }.map { c ->
            val id = c.get("id").asInt
            mapOf(
                "id" to id,
                "name" to c.str("name"),
                "overview" to c.str("overview"),
                "parts" to c.getAsJsonArray("parts").map { p ->
                    mapOf("id" to p.asInt, "media_type" to titles.first { it.get("id").asInt == p.asInt }.str("media_type"))
                },
                // The app puts its server in front of the poster, with "public" taken out; an empty
                // backdrop makes the card show the poster.
                "poster_path" to "public/collections/$id.png",
                "backdrop_path" to ""
            )
        })
    }

    private fun poster(path: String): Response = StandIns.png(120, 180, path, 0.4f, 0.6f)
}
