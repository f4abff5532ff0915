/*
 * Lists TMDB discover results for a category that each subclass supplies. It reads the first page,
 * fetches up to four more pages concurrently, and joins them in page order. Nothing is filtered or
 * deduplicated. A null first page or any exception yields null.
 */
package ru.rentaza.num.content.releases

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.model.entity.toTmdbID

abstract class TMDBReleaseProvider(private val category: String) : ReleaseProviderI() {
    override fun get(details: Boolean): ReleaseID? {
        return try {
            val allItems = mutableListOf<TmdbId>()
            // A null first page makes get return null at once.
            val page1 = TMDB.discover(category, details = details) ?: return null
            val totalPages = page1.total_pages

            allItems.addAll(page1.results.map { it.toTmdbID() })

            // No more than 5 pages are read; with total_pages 2, only page 2 is fetched.
            val maxPages = 5.coerceAtMost(totalPages)
            if (maxPages > 1) {
                runBlocking {
                    val jobs = (2..maxPages).map { page ->
                        async(Dispatchers.IO) {
                            val response = TMDB.discover(category, page = page, details = details)
                            response?.results?.map { it.toTmdbID() } ?: emptyList()
                        }
                    }
                    // Items from any page are added only after the earlier pages' items.
                    jobs.forEach { allItems.addAll(it.await()) }
                }
            }

            ReleaseID("", "", allItems)
        } catch (e: Exception) {
            Log.e("TMDBReleaseProvider", "Error fetching TMDB releases for $category", e)
            null
        }
    }
}
