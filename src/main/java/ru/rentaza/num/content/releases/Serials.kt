/*
 * Builds a TV-show release list from one of two sources, chosen by a preference: a remote JSON
 * list cut to a fixed cap, or TMDB daily trending pages filtered by release year and genre. On the
 * TMDB path, pages after the first are fetched at the same time on the IO dispatcher while the
 * calling thread blocks. Any exception on that path becomes a null result.
 */
package ru.rentaza.num.content.releases

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import ru.rentaza.num.app.MAX_RELEASES_CAP
import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.model.entity.toTmdbID
import ru.rentaza.num.utils.Prefs

class Serials : ReleaseProviderI() {
    companion object {
        private const val TAG = "serials"
    }

    /**
     * The preference is read on every call; details matters only on the TMDB path.
     */
    override fun get(details: Boolean): ReleaseID? {
        return if (Prefs.isTMDBSource()) {
            fetchFromTmdbApi(details)
        } else {
            fetchFromRentaZa()
        }
    }

    private fun fetchFromRentaZa(): ReleaseID? {
        // A null from getReleases passes through; otherwise only the first MAX_RELEASES_CAP
        // entries are kept, in order.
        return getReleases("/releases/tv_id.json")?.take(MAX_RELEASES_CAP)
    }

    private fun fetchFromTmdbApi(details: Boolean): ReleaseID? {
        return try {
            // Errors from any page, including ones rethrown by await, are caught below.
            ReleaseID("", "", fetchPaginatedTmdbReleases(details))
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching TV shows from TMDB API", e)
            null
        }
    }

    private fun fetchPaginatedTmdbReleases(details: Boolean): List<TmdbId> {
        val currentYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
        // The year check is inclusive, so for current year Y, years Y-4 through Y pass; a missing,
        // short or non-numeric date fails.
        val minYear = currentYear - 4
        val allItems = mutableListOf<TmdbId>()

        // A null first page gives an empty list, which still becomes a non-null ReleaseID.
        val page1 = TMDB.trending("tv", "day", details = details) ?: return emptyList()
        val totalPages = page1.total_pages

        // Keep only entries released within the last four years
        allItems.addAll(page1.results.map { it.toTmdbID() }.filter { item ->
            item.release_date?.let { date ->
                try { val year = date.substring(0, 4).toInt(); year in minYear..currentYear } catch (e: Exception) { false }
            } ?: false
        })

        // No more than 15 pages are read; with total_pages 3, pages 2 and 3 are fetched, and with
        // 1 or fewer none are.
        val maxPages = 15.coerceAtMost(totalPages)
        if (maxPages > 1) {
            runBlocking {
                val jobs = (2..maxPages).map { page ->
                    async(Dispatchers.IO) {
                        val response = TMDB.trending("tv", "day", page, details = details)
                        // A null response or null results list adds nothing for that page.
                        response?.results?.map { it.toTmdbID() }?.filter { item ->
                            item.release_date?.let { date ->
                                try { val year = date.substring(0, 4).toInt(); year in minYear..currentYear } catch (e: Exception) { false }
                            } ?: false
                        } ?: emptyList()
                    }
                }
                // Awaiting in list order keeps items in page order whatever order the jobs finish
                // in.
                jobs.forEach { allItems.addAll(it.await()) }
            }
        }

        // Drop entries tagged with genre id 16 and duplicates by id
        return allItems
            .filter { it.genre_ids != null && !it.genre_ids.contains(16) }
            .distinctBy { it.id }
            .take(100)
    }
}
