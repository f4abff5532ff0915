/*
 * Base class for release sources. getReleases fetches a JSON feed through Cache, parses it into a
 * Release, normalizes each item with TMDB.fixEntity and returns the items. getPage performs the
 * HTTP download when the cache needs it.
 */
package ru.rentaza.num.channels.releases

import android.net.Uri
import com.google.gson.Gson
import java.io.IOException
import java.nio.charset.Charset

import ru.rentaza.num.cache.Cache
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.utils.Http

abstract class ReleaseProviderI {
    abstract fun get(): List<Entity>

    fun getPage(url: String): String {
        val uri = Uri.parse(url)
        val http = Http(uri)
        try {
            http.connect()
            // A missing stream becomes an IOException carrying the error message, and finally
            // closes the connection either way.
            val stream = http.inputStream ?: throw IOException(http.errorMessage)
            return stream.bufferedReader(Charset.defaultCharset()).use { it.readText() }
        } finally {
            http.close()
        }
    }

    fun getReleases(link: String): List<Entity> {
        // Cached per link for three hours.
        val page = Cache.get(link, Cache.ReleasesTimeCache) {
            getPage(link)
        }
        val rel = Gson().fromJson(page, Release::class.java)
        rel.items?.forEach {
            TMDB.fixEntity(it)
        }
        // A feed without items yields an empty list.
        return rel?.items ?: emptyList()
    }
}
