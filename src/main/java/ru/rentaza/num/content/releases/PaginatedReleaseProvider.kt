/*
 * Collects TMDB discover results for one category into a single ReleaseID of TmdbId values.
 */
package ru.rentaza.num.content.releases

import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.model.entity.toTmdbID

abstract class PaginatedReleaseProvider(private val category: String) : ReleaseProviderI() {

    override fun get(details: Boolean): ReleaseID {
        val res = mutableListOf<TmdbId>()
        // Requests pages 1 through 10 in order; a null or empty page is skipped rather than ending
        // the loop.
        for (i in 1..10) {
            val data = TMDB.discover(category, i)
            if (data != null && data.results.isNotEmpty())
                res.addAll(data.results.map { it.toTmdbID() })
        }
        return ReleaseID("", "", res)
    }
}
