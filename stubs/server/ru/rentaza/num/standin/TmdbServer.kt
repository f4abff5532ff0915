// Stand-in for the TMDB API (api.themoviedb.org/3, and the app's alternative API host
// metadata-proxy.example) and its image hosts (image.tmdb.org, and the alternative imagetmdb.com),
// answering from the titles and people of the data set: lists sorted and paged as TMDB pages them,
// discover with its filters, search, details with their appended parts, and a PNG for every image path.
package ru.rentaza.num.standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import ru.rentaza.num.standin.StandIns.Response

/**
 * Answers TMDB API and image requests from the data set. handle splits the path after /3/ and
 * picks a builder. List builders filter and sort titles, and page() turns them into summaries.
 * title() and person() build details and add the parts named in append_to_response. Unlike TMDB,
 * every value comes from the data set and every image is a one-colour PNG.
 */
object TmdbServer {
    private const val PAGE_SIZE = 20

    private val titles: List<JsonObject> get() = StandIns.catalog.getAsJsonArray("titles").map { it.asJsonObject }
    private val people: List<JsonObject> get() = StandIns.catalog.getAsJsonArray("people").map { it.asJsonObject }

    fun handle(request: StandIns.Request): Response {
        if (request.host == "image.tmdb.org" || request.host == "imagetmdb.com") return image(request.path)
        val parts = request.path.removePrefix("/3/").split('/').filter { it.isNotEmpty() }
        val q = request.query
        // Only the presence of api_key is checked, so any non-empty key passes, where TMDB answers
        // a wrong key with this error. A request with only a bearer token in Authorization gets
        // 401 here, though TMDB accepts it.
        if (q["api_key"].isNullOrEmpty()) return Response.json(mapOf("status_code" to 7, "status_message" to "Invalid API key"), 401)
        return when {
            parts.size == 3 && parts[0] == "genre" && parts[2] == "list" ->
                Response.json(mapOf("genres" to StandIns.catalog.getAsJsonObject("genres").get(parts[1])))
            // The time-window segment (day or week) is ignored, and titles are ranked by stored
            // popularity rather than by TMDB's trending measure over that window.
            parts.size == 3 && parts[0] == "trending" -> page(ofType(parts[1]).sortedByDescending { num(it, "popularity") }, q)
            parts.size == 2 && parts[1] == "top_rated" -> page(ofType(parts[0]).sortedByDescending { num(it, "vote_average") }, q)
            parts.size == 2 && parts[0] == "discover" -> page(discover(parts[1], q), q)
            parts == listOf("search", "multi") -> page(search(q["query"] ?: ""), q)
            parts.size >= 2 && parts[0] == "person" -> person(parts[1].toIntOrNull(), q)
            parts.size >= 2 && parts[0] == "collection" -> collection(parts[1].toIntOrNull())
            parts.size >= 2 && (parts[0] == "movie" || parts[0] == "tv") -> title(parts, q)
            else -> Response.notFound()
        }
    }

    private fun ofType(type: String) = titles.filter { type == "all" || it.str("media_type") == type }

    private fun num(o: JsonObject, key: String) = o.get(key)?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0

    private fun JsonObject.str(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun JsonObject.ids(key: String) = getAsJsonArray(key)?.map { it.asInt } ?: emptyList()

    private fun discover(type: String, q: Map<String, String>): List<JsonObject> {
        // Commas and pipes alike become AND through all() below, whereas TMDB reads a
        // pipe-separated with_genres as OR.
        val withGenres = q["with_genres"]?.split(',', '|')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()
        return ofType(type)
            .filter { t -> withGenres.all { it in t.ids("genre_ids") } }
            .filter { t -> q["with_original_language"]?.let { t.str("original_language") == it } ?: true }
            .filter { t -> q["without_original_language"]?.let { t.str("original_language") != it } ?: true }
            .sortedByDescending { num(it, "popularity") }
    }

    private fun search(query: String): List<JsonObject> {
        val words = query.lowercase().split(' ').filter { it.isNotBlank() }
        if (words.isEmpty()) return emptyList()
        return titles.filter { t ->
            val names = listOfNotNull(t.str("title"), t.str("name"), t.str("original_title"), t.str("original_name"))
                .joinToString(" ").lowercase()
            words.all { names.contains(it) }
        }.sortedByDescending { num(it, "popularity") }
    }

    /** One page of [list], 20 titles a page as TMDB sends them. */
    private fun page(list: List<JsonObject>, q: Map<String, String>): Response {
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val totalPages = ((list.size + PAGE_SIZE - 1) / PAGE_SIZE).coerceAtLeast(1)
        val results = list.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map { summary(it, q["language"]) }
        return Response.json(mapOf("page" to page, "total_results" to list.size, "total_pages" to totalPages, "results" to results))
    }

    /** A title as lists show it. */
    private fun summary(t: JsonObject, language: String?): JsonObject {
        val o = JsonObject()
        val movie = t.str("media_type") == "movie"
        for (key in listOf("id", "media_type", "original_language", "overview", "genre_ids", "vote_average", "vote_count",
            "popularity", "origin_country", "release_date", "first_air_date", "original_title", "original_name")) {
            t.get(key)?.let { o.add(key, it) }
        }
        // Any language starting with en gives the original title and any other gives the data
        // set's title, where TMDB returns the title translated into the requested language.
        val english = language?.startsWith("en") == true
        if (movie) o.addProperty("title", if (english) t.str("original_title") else t.str("title"))
        else o.addProperty("name", if (english) t.str("original_name") else t.str("name"))
        o.addProperty("poster_path", "/p${t.get("id").asInt}.png")
        o.addProperty("backdrop_path", "/b${t.get("id").asInt}.png")
        return o
    }

    private fun title(parts: List<String>, q: Map<String, String>): Response {
        val type = parts[0]
        val t = titles.firstOrNull { it.str("media_type") == type && it.get("id").asInt == parts[1].toIntOrNull() }
            ?: return Response.notFound()
        val sub = parts.getOrNull(2)
        if (sub != null) return appended(t, sub, q)?.let { Response.json(it) } ?: Response.notFound()
        val o = details(t, q["language"])
        q["append_to_response"]?.split(',')?.forEach { name -> appended(t, name.trim(), q)?.let { o.add(name.trim(), it) } }
        return Response.json(o)
    }

    private fun details(t: JsonObject, language: String?): JsonObject {
        val o = summary(t, language)
        o.remove("genre_ids")
        for (key in listOf("tagline", "status", "runtime", "episode_run_time", "number_of_seasons", "number_of_episodes")) {
            t.get(key)?.let { o.add(key, it) }
        }
        val genres = StandIns.catalog.getAsJsonObject("genres").getAsJsonArray(t.str("media_type"))
        o.add("genres", JsonArray().apply { genres.filter { it.asJsonObject.get("id").asInt in t.ids("genre_ids") }.forEach { add(it) } })
        o.add("production_countries", JsonArray().apply {
            t.getAsJsonArray("origin_country")?.forEach { add(JsonObject().apply { add("iso_3166_1", it); add("name", it) }) }
        })
        t.getAsJsonArray("networks")?.let { names ->
            o.add("networks", JsonArray().apply { names.forEachIndexed { i, n -> add(JsonObject().apply { addProperty("id", i + 1); add("name", n) }) } })
        }
        t.get("collection")?.asInt?.let { id ->
            val c = StandIns.catalog.getAsJsonArray("collections").map { it.asJsonObject }.first { it.get("id").asInt == id }
            o.add("belongs_to_collection", JsonObject().apply {
                addProperty("id", id); add("name", c.get("name"))
                addProperty("poster_path", "/c$id.png"); addProperty("backdrop_path", "/cb$id.png")
            })
        }
        if (t.str("media_type") == "tv") {
            o.add("seasons", JsonArray().apply {
                for (n in 1..(t.get("number_of_seasons")?.asInt ?: 0)) add(JsonObject().apply {
                    addProperty("id", t.get("id").asInt * 100 + n); addProperty("name", "Сезон $n")
                    addProperty("season_number", n); addProperty("poster_path", "/s${t.get("id").asInt}_$n.png")
                })
            })
        }
        return o
    }

    private fun appended(t: JsonObject, name: String, q: Map<String, String>): JsonElement? {
        val id = t.get("id").asInt
        return when (name) {
            "videos" -> JsonObject().apply {
                addProperty("id", id)
                add("results", JsonArray().apply {
                    t.getAsJsonArray("videos")?.forEach { v ->
                        val a = v.asJsonArray
                        add(JsonObject().apply {
                            addProperty("key", a[0].asString); addProperty("name", a[1].asString)
                            addProperty("site", "YouTube"); addProperty("type", "Trailer")
                        })
                    }
                })
            }
            "images" -> JsonObject().apply {
                add("backdrops", JsonArray().apply { for (n in 1..3) add(image("/b${id}_$n.png", 1.778)) })
                add("posters", JsonArray().apply { add(image("/p$id.png", 0.667)) })
            }
            "credits" -> credits(t)
            "alternative_titles" -> JsonObject().apply {
                val list = JsonArray().apply {
                    t.getAsJsonArray("alt_titles")?.forEach { a ->
                        add(JsonObject().apply { add("title", a.asJsonArray[0]); add("iso_3166_1", a.asJsonArray[1]) })
                    }
                }
                add(if (t.str("media_type") == "movie") "titles" else "results", list)
            }
            "release_dates" -> JsonObject().apply {
                add("results", JsonArray().apply {
                    add(JsonObject().apply {
                        // Here and in content_ratings only an RU entry is returned, while TMDB
                        // lists every country that has a release or rating.
                        addProperty("iso_3166_1", "RU")
                        add("release_dates", JsonArray().apply {
                            add(JsonObject().apply { addProperty("certification", t.str("certification") ?: ""); addProperty("type", 3) })
                        })
                    })
                })
            }
            "content_ratings" -> JsonObject().apply {
                addProperty("id", id)
                add("results", JsonArray().apply {
                    add(JsonObject().apply { addProperty("iso_3166_1", "RU"); addProperty("rating", t.str("certification") ?: "") })
                })
            }
            "recommendations", "similar" -> {
                // Recommendations: the titles of the same type that share a genre, most popular first;
                // similar: those that share the original language as well.
                val list = ofType(t.str("media_type")!!).filter { it !== t && it.ids("genre_ids").any { g -> g in t.ids("genre_ids") } }
                    .filter { name == "recommendations" || it.str("original_language") == t.str("original_language") }
                    .sortedByDescending { num(it, "popularity") }
                (page(list, q).body).let { com.google.gson.JsonParser.parseString(String(it)) }
            }
            else -> null
        }
    }

    private fun image(path: String, ratio: Double) = JsonObject().apply {
        addProperty("aspect_ratio", ratio); addProperty("file_path", path); addProperty("height", 720)
        addProperty("width", (720 * ratio).toInt()); addProperty("vote_average", 5.0); addProperty("vote_count", 1)
    }

    private fun credits(t: JsonObject) = JsonObject().apply {
        addProperty("id", t.get("id").asInt)
        add("cast", JsonArray().apply {
            t.getAsJsonArray("cast")?.forEach { c ->
                val p = people.first { it.get("id").asInt == c.asJsonArray[0].asInt }
                add(JsonObject().apply {
                    add("id", p.get("id")); add("name", p.get("name")); add("character", c.asJsonArray[1])
                    addProperty("profile_path", "/h${p.get("id").asInt}.png")
                })
            }
        })
        add("crew", JsonArray().apply {
            t.getAsJsonArray("crew")?.forEach { c ->
                val p = people.first { it.get("id").asInt == c.asJsonArray[0].asInt }
                add(JsonObject().apply {
                    add("id", p.get("id")); add("name", p.get("name")); add("job", c.asJsonArray[1])
                    add("department", p.get("known_for_department")); addProperty("profile_path", "/h${p.get("id").asInt}.png")
                })
            }
        })
    }

    private fun person(id: Int?, q: Map<String, String>): Response {
        val p = people.firstOrNull { it.get("id").asInt == id } ?: return Response.notFound()
        val o = p.deepCopy().apply { addProperty("profile_path", "/h$id.png"); add("also_known_as", JsonArray()); addProperty("popularity", 10.0) }
        if (q["append_to_response"]?.contains("combined_credits") == true) {
            fun works(role: String) = JsonArray().apply {
                titles.filter { t -> t.getAsJsonArray(role)?.any { it.asJsonArray[0].asInt == id } == true }
                    .forEach { add(summary(it, q["language"])) }
            }
            o.add("combined_credits", JsonObject().apply { add("cast", works("cast")); add("crew", works("crew")) })
        }
        return Response.json(o)
    }

    private fun collection(id: Int?): Response {
        val c = StandIns.catalog.getAsJsonArray("collections").map { it.asJsonObject }.firstOrNull { it.get("id").asInt == id }
            ?: return Response.notFound()
        return Response.json(JsonObject().apply {
            add("id", c.get("id")); add("name", c.get("name")); add("overview", c.get("overview"))
            addProperty("poster_path", "/c$id.png"); addProperty("backdrop_path", "/cb$id.png")
            // Parts are summarised with a null language, so this endpoint ignores the language
            // query and always gives the data set's titles, unlike TMDB's collection endpoint.
            add("parts", JsonArray().apply { c.ids("parts").forEach { pid -> add(summary(titles.first { it.get("id").asInt == pid }, null)) } })
        })
    }

    /** A PNG for an image path: its size from the size segment (w342, w1280, original), its colour from the file name. */
    private fun image(path: String): Response {
        val segments = path.split('/').filter { it.isNotEmpty() }
        if (segments.size < 4 || segments[0] != "t" || segments[1] != "p") return Response(404, "text/plain", ByteArray(0))
        // Widths above 400 and the original segment both become 400, and the height follows 16:9
        // or 2:3, so a w1280 poster comes out at 400x600 rather than the size TMDB serves.
        val width = segments[2].removePrefix("w").removePrefix("h").toIntOrNull()?.coerceAtMost(400) ?: 400
        val file = segments.last()
        val wide = file.startsWith("b") || file.startsWith("cb")
        val height = if (wide) width * 9 / 16 else width * 3 / 2
        return StandIns.png(width, height, file, 0.55f, 0.75f)
    }
}
