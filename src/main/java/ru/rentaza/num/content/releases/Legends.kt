/*
 * Builds the "legends" release list from one of two sources, chosen by a preference. The TMDB path
 * loads the first page of top movies, then loads up to four more pages in parallel. It merges the
 * results in page order and keeps the first 100. The other path loads a release list from a fixed
 * path and trims it to MAX_RELEASES_CAP. Either path logs errors and returns null.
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

class Legends : ReleaseProviderI() {
    companion object {
        private const val TAG = "legends"
    }

    override fun get(details: Boolean): ReleaseID? {
        return if (Prefs.isTMDBSource) fetchFromTmdbApi(details) else fetchFromRentaZa()
    }

    private fun fetchFromRentaZa(): ReleaseID? =
        try {
            getReleases("/releases/legends_id.json")?.take(MAX_RELEASES_CAP)
        } catch (e: Exception) {
            Log.e(TAG, "Error loading releases for legends", e)
            null
        }

    private fun fetchFromTmdbApi(details: Boolean): ReleaseID? =
        try {
            ReleaseID("", "", fetchPaginatedTmdbReleases(details))
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching TMDB releases for legends", e)
            null
        }

    private fun fetchPaginatedTmdbReleases(details: Boolean): List<TmdbId> {
        val allResults = ArrayList<TmdbId>()
        // The first page is fetched alone because its total_pages decides how many more to
        // request; if it is null, the result is an empty list, not null.
        val firstPage = TMDB.top("movie", details = details) ?: return emptyList()

        allResults.addAll(firstPage.results.map { it.toTmdbID() })
        // Limits the total to five pages: total_pages 3 loads pages 2 and 3, and total_pages 1
        // loads nothing more.
        val pagesToLoad = minOf(5, firstPage.total_pages)

        if (pagesToLoad > 1) {
            // Blocks the caller until every extra page has finished; an exception from a page
            // propagates and makes fetchFromTmdbApi return null.
            runBlocking {
                val deferredResults = (2..pagesToLoad).map { pageNum ->
                    async(Dispatchers.IO) {
                        // A page that returns null adds nothing instead of failing the whole list.
                        TMDB.top("movie", pageNum, details)?.results?.map { it.toTmdbID() }
                            ?: emptyList()
                    }
                }
                // Awaiting in list order keeps page order regardless of which request finishes
                // first.
                deferredResults.forEach { deferred ->
                    allResults.addAll(deferred.await())
                }
            }
        }

        return allResults.take(100)
    }
}
