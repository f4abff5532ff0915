/*
 * Supplies the movie release list, choosing its source from Prefs on each call to get(details).
 * The non-TMDB path loads a general or per-year JSON list through getReleases and trims it to
 * MAX_RELEASES_CAP; get(year) always uses it. The TMDB path reads daily trending movies page by
 * page. It keeps released titles dated within the last two calendar years, drops two genre ids and
 * duplicate ids, and caps the result at 100. Any exception on the TMDB path is logged and becomes
 * null.
 */
package ru.rentaza.num.content.releases

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import ru.rentaza.num.app.MAX_RELEASES_CAP
import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.tmdb.model.entity.toTmdbID
import ru.rentaza.num.utils.Prefs

class Movies : ReleaseProviderI() {
    companion object {
        private const val TAG = "movies"

        /**
         * Formatted once on first use and cached for the process lifetime, so a long-running
         * process keeps comparing against that first day.
         */
        private val today by lazy {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            dateFormat.format(Date())
        }
    }
    override fun get(details: Boolean): ReleaseID? {
        return if (Prefs.isTMDBSource()) {
            fetchFromTmdbApi(details)
        } else {
            fetchFromRentaZa()
        }
    }

    fun get(year: Int): ReleaseID? {
        return fetchFromRentaZa(year)
    }

    /**
     * A null year selects the general file; otherwise the year is spliced into the file name.
     */
    private fun fetchFromRentaZa(year: Int? = null): ReleaseID? {
        val url = if (year != null) {
            "/releases/movies_id_${year}.json"
        } else {
            "/releases/movies_id.json"
        }
        return getReleases(url)?.take(MAX_RELEASES_CAP)
    }

    private fun fetchFromTmdbApi(details: Boolean): ReleaseID? {
        return try {
            val movies = fetchPaginatedTmdbReleases(details)
            ReleaseID("", "", movies)
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching Movies from TMDB API", e)
            null
        }
    }

    /**
     * A present status decides alone, even when the date is past. Without status, fixed-width
     * yyyy-MM-dd strings compare in date order, so a date equal to today counts as released; a
     * null or empty date gives false.
     */
    fun Entity.isReleased(): Boolean {
        // Check for "Released" status if available
        status?.let {
            return it.equals("Released", ignoreCase = true)
        }
        // If status is not present, check if release_date is not in the future.
        return release_date
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                return it <= today
            }
            ?: false // If no release date, it's not released yet.
    }

    private fun fetchPaginatedTmdbReleases(details: Boolean): List<TmdbId> {
        // The window is inclusive, covering the current year and the two before it.
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val twoYearsAgo = currentYear - 2
        val allReleases = mutableListOf<TmdbId>()

        val firstPage = TMDB.trending("movie", "day", details = details) ?: return emptyList()
        allReleases.addAll(firstPage.results
            .filter { it.isReleased() }
            .map { it.toTmdbID() }
            .filter { tmdbId -> // Keep only releases from the last two years
                tmdbId.release_date?.let {
                    try {
                        // A date shorter than four characters or with a non-numeric year throws
                        // here, and the entry is dropped.
                        val releaseYear = it.substring(0, 4).toInt()
                        releaseYear in twoYearsAgo..currentYear
                    } catch (e: Exception) {
                        false
                    }
                } ?: false
            }
        )

        // With total_pages of 40, pages 2 to 15 are fetched; with 0 or 1, no further request is
        // made.
        val totalPages = firstPage.total_pages.coerceAtMost(15) // Fetch up to 15 pages
        if (totalPages > 1) {
            // Blocks the caller while pages load in parallel on IO; awaiting in list order appends
            // results in page order, so earlier pages win in distinctBy below.
            runBlocking {
                (2..totalPages).map { page ->
                    async(Dispatchers.IO) {
                        TMDB.trending("movie", "day", page, details)?.results
                            ?.filter { it.isReleased() }
                            ?.map { it.toTmdbID() }
                            ?.filter { tmdbId ->
                                tmdbId.release_date?.let {
                                    try {
                                        val releaseYear = it.substring(0, 4).toInt()
                                        releaseYear in twoYearsAgo..currentYear
                                    } catch (e: Exception) {
                                        false
                                    }
                                } ?: false
                            } ?: emptyList()
                    }
                }.forEach { deferred ->
                    allReleases.addAll(deferred.await())
                }
            }
        }
        // Entries whose genre_ids is null fail both checks, since null == false is false, so they
        // are dropped as well.
        return allReleases
            .filter { it.genre_ids?.contains(16) == false } // Exclude animation and documentaries
            .filter { it.genre_ids?.contains(99) == false }
            .distinctBy { it.id }
            .take(100)
    }
}
