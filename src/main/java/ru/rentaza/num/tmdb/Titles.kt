/*
 * Fetches a TMDB entity's alternative titles by building the alternative_titles URL from media
 * type and id, adding key and language parameters, fetching it through the cached HTTP client and
 * parsing the JSON.
 */
package ru.rentaza.num.tmdb

import android.net.Uri
import ru.rentaza.num.app.HttpClientManager
import ru.rentaza.num.app.fetchWithCache
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.tmdb.model.titles.AlternativeTitles
import ru.rentaza.num.utils.Utils

object Titles {
    fun get(ent: Entity): AlternativeTitles? {
        // A null id becomes 0, so the same check that rejects non-positive ids rejects it too.
        val id = ent.id ?: 0
        if (id <= 0) return null
        if (ent.media_type.isNullOrEmpty()) return null
        // Insertion order keeps api_key before language in the query string.
        val paramsMap = LinkedHashMap<String, String>()
        paramsMap["api_key"] = TMDB.API_KEY
        paramsMap["language"] = TMDB.lang
        val builder: Uri.Builder =
            Urls.getTMDBApiUrl("${ent.media_type}/${ent.id}/alternative_titles")
        paramsMap.forEach { (key, value) ->
            builder.appendQueryParameter(key, value)
        }
        val url = builder.build().toString()

        // cached for one day
        val json = HttpClientManager.client.fetchWithCache(
            url,
            Cache.TMDBTimeCache
        )

        if (json == null) return null
        return Utils.getJson(json, AlternativeTitles::class.java)
    }
}
