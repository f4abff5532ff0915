package ru.rentaza.num.tmdb

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns
import okhttp3.OkHttpClient
import ru.rentaza.num.app.App
import ru.rentaza.num.app.HttpClientManager
import ru.rentaza.num.app.OkHttpClientFactory
import ru.rentaza.num.app.fetchWithCache
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.tmdb.model.entity.Entities
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.tmdb.model.person.Credits
import ru.rentaza.num.utils.Utils

/** The TMDB API client: titles, lists, genres and image addresses, over the app's HTTP clients. */
object TMDB {
    const val API_KEY = "YOUR_TMDB_API_KEY"
    private const val CACHE_TIME = Cache.ThreeHour
    private const val DETAILS = "videos,images,credits,alternative_titles,release_dates,content_ratings"

    /** The language TMDB answers in: the app's. */
    val lang: String
        get() = App.lang

    val genres: MutableMap<Int, String> = ConcurrentHashMap()

    /** The answer for [path] with [params], or null when TMDB can't be reached or answers no JSON. */
    fun fetch(path: String, params: Map<String, String>): String? {
        val builder = Urls.getTMDBApiUrl(path).appendQueryParameter("api_key", API_KEY)
        params.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        val url = builder.build().toString()
        return HttpClientManager.getClient().fetchWithCache(url, CACHE_TIME)
    }

    fun initGenres() {
        for (type in listOf("movie", "tv")) {
            val json = fetch("genre/$type/list", mapOf("language" to lang)) ?: continue
            Utils.getJson(json, GenreList::class.java)?.genres?.forEach { genres[it.id] = it.name }
        }
    }

    fun reloadGenresIfEmpty() {
        if (genres.isEmpty()) initGenres()
    }

    fun video(path: String, details: Boolean = false): Entity? = videoDetail(path, details)

    /** The title at [path] ("movie/550"); with [details] also its videos, images, credits and ratings. */
    fun videoDetail(path: String, details: Boolean): Entity? {
        val params = mutableMapOf("language" to lang)
        if (details) params["append_to_response"] = DETAILS
        return getEntity(path, params)
    }

    /** The title at [path] in another [language], e.g. "en" for its English name. */
    fun videoDetail(path: String, language: String): Entity? = getEntity(path, mapOf("language" to language))

    private fun getEntity(path: String, params: Map<String, String>): Entity? {
        val json = fetch(path, params) ?: return null
        val entity = Utils.getJson(json, Entity::class.java) ?: return null
        if (entity.id == null) return null
        entity.media_type = entity.media_type ?: path.substringBefore('/')
        return fixEntity(entity)
    }

    fun trending(type: String, window: String, page: Int = 1, details: Boolean = false): Entities? =
        list("trending/$type/$window", mapOf("page" to "$page"), type, details)

    fun top(type: String, page: Int = 1, details: Boolean = false): Entities? =
        list("$type/top_rated", mapOf("page" to "$page"), type, details)

    /** A page of a category the app browses: cartoons, cartoonstv, anime or animetv. */
    fun discover(category: String, page: Int = 1, details: Boolean = false): Entities? {
        val type = if (category.endsWith("tv")) "tv" else "movie"
        val params = mutableMapOf("page" to "$page", "sort_by" to "popularity.desc", "with_genres" to "16")
        if (category.startsWith("anime")) params["with_original_language"] = "ja"
        else params["without_original_language"] = "ja"
        return list("discover/$type", params, type, details)
    }

    fun recommendations(ent: Entity, page: Int): Entities? =
        list("${ent.media_type}/${ent.id}/recommendations", mapOf("page" to "$page"), ent.media_type ?: "movie", false)

    fun similar(ent: Entity, page: Int): Entities? =
        list("${ent.media_type}/${ent.id}/similar", mapOf("page" to "$page"), ent.media_type ?: "movie", false)

    /** The movies of a collection. */
    fun collection(id: String): List<Entity> {
        val json = fetch("collection/$id", mapOf("language" to lang)) ?: return emptyList()
        val parts = Utils.getJson(json, ru.rentaza.num.tmdb.model.collection.Collection::class.java)?.parts ?: return emptyList()
        return parts.map { part -> fixEntity(part.also { it.media_type = it.media_type ?: "movie" }) }
    }

    private fun list(path: String, params: Map<String, String>, type: String, details: Boolean): Entities? {
        val json = fetch(path, params + ("language" to lang)) ?: return null
        val page = Utils.getJson(json, Entities::class.java) ?: return null
        page.results = page.results.orEmpty().mapNotNull { item ->
            item.media_type = item.media_type ?: type
            if (item.media_type != "movie" && item.media_type != "tv") null
            else if (details) videoDetail("${item.media_type}/${item.id}", false) ?: fixEntity(item)
            else fixEntity(item)
        }
        return page
    }

    /**
     * Makes a title ready to show: the tv fields under the movie names (title, original_title,
     * release_date), its year, full image addresses and the age rating for the app's country.
     */
    fun fixEntity(e: Entity): Entity {
        e.title = e.title ?: e.name
        e.original_title = e.original_title ?: e.original_name
        e.release_date = e.release_date?.takeIf { it.isNotEmpty() } ?: e.first_air_date
        e.year = e.release_date?.takeIf { it.length >= 4 }?.substring(0, 4)
        e.poster_path = e.poster_path?.let { imageUrl(it).replace("original", "w342") }
        e.backdrop_path = e.backdrop_path?.let { imageUrl(it).replace("original", "w1280") }
        e.seasons?.forEach { s -> s.poster_path = s.poster_path?.let { imageUrl(it).replace("original", "w342") } }
        e.credits?.let { fixCredits(it) }
        val country = App.country
        e.certification = e.certification
            ?: e.release_dates?.results?.firstOrNull { it.iso_3166_1 == country }?.release_dates
                ?.firstOrNull { !it.certification.isNullOrBlank() }?.certification
            ?: e.content_ratings?.results?.firstOrNull { it.iso_3166_1 == country }?.rating?.takeIf { it.isNotBlank() }
        e.videos?.results?.forEach { v ->
            if (v.link.isNullOrEmpty() && v.site == "YouTube" && !v.key.isNullOrEmpty())
                v.link = "https://www.youtube.com/watch?v=${v.key}"
        }
        return e
    }

    /** Gives the cast and crew of [credits] the full addresses of their photos. */
    fun fixCredits(credits: Credits): Credits {
        credits.cast?.forEach { c -> c.profile_path = c.profile_path?.let { imageUrl(it).replace("original", "w185") } }
        credits.crew?.forEach { c -> c.profile_path = c.profile_path?.let { imageUrl(it).replace("original", "w185") } }
        return credits
    }

    /** The address of a TMDB image [path] in its original size; full addresses stay as they are. */
    fun imageUrl(path: String): String =
        if (path.startsWith("http")) path else "https://${Urls.imageHost}/t/p/original/${path.trimStart('/')}"

    /** Glide's client through the proxy of the settings. */
    fun startWithProxy(ipv6: Boolean): OkHttpClient = imageClient("proxy", ipv6)

    /** Glide's client resolving names through Quad9's DNS over HTTPS. */
    fun startWithQuad9DNS(ipv6: Boolean): OkHttpClient = imageClient("doh", ipv6)

    /** Glide's client resolving names through [dns]. */
    fun startWithCustomDNS(dns: Dns): OkHttpClient = HttpClientManager.getImageClient().newBuilder().dns(dns).build()

    private fun imageClient(mode: String, ipv6: Boolean): OkHttpClient = OkHttpClientFactory.createImageClient(
        OkHttpClientFactory.createClient(mode, OkHttpClientFactory.HttpClientConfig(enableIPv6 = ipv6))
    )

    /** The app's resolver: that of its HTTP client, with the white and block lists of the API. */
    class NumDNS : Dns {
        override fun lookup(hostname: String): List<InetAddress> = HttpClientManager.getClient().dns.lookup(hostname)
    }

    private data class GenreList(val genres: List<Entity.Genre>?)
}
