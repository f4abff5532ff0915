/*
 * Queries TMDB's search/multi with the trimmed title and keeps movies and tv shows, each passed
 * through TMDB.fixEntity.
 */
package ru.rentaza.num.search

import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.model.entity.Entities
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.utils.Utils

/** Finds movies and tv shows by title in TMDB, in the app's language. */
object SearchLocal {
    fun search(title: String): List<Entity> {
        // Blank input returns empty without a request.
        if (title.isBlank()) return emptyList()
        // An unreachable TMDB or an unparsable answer also gives an empty list.
        val json = TMDB.fetch(
            "search/multi",
            mapOf("query" to title.trim(), "language" to TMDB.lang, "include_adult" to "false")
        ) ?: return emptyList()
        return Utils.getJson(json, Entities::class.java)?.results.orEmpty()
            .filter { it.media_type == "movie" || it.media_type == "tv" }
            .map { TMDB.fixEntity(it) }
    }
}
