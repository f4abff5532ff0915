/*
 * Builds one combined release list from several release providers, picked by bits in
 * Prefs.filterProvider. get runs the whole path: it fetches each enabled provider, drops duplicate
 * ids, keeps items that match the genre, rating and country preferences, sorts them newest first
 * and caps the list size. The companion's getCountries fetches the same providers in parallel on
 * the IO dispatcher, with details on, and returns every distinct country code found, sorted.
 */
package ru.rentaza.num.content.releases

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

import ru.rentaza.num.app.MAX_RELEASES_CAP
import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.utils.Prefs

class Filter : ReleaseProviderI() {

    /**
     * Formats are tried in list order, and a string is parsed by the first one that accepts it.
     */
    private val dateFormats = listOf(
        SimpleDateFormat("dd.MM.yyyy", Locale.US),
        SimpleDateFormat("yyyy-MM-dd", Locale.US)
    )

    /**
     * Returns null when every format throws, so a blank or unreadable date sorts as missing.
     */
    private fun parseFirstNotNull(formats: List<SimpleDateFormat>, dateString: String): Date? {
        return formats.firstNotNullOfOrNull {
            try {
                it.parse(dateString)
            } catch (e: Exception) {
                null
            }
        }
    }

    override fun get(details: Boolean): ReleaseID {
        // The country filter reads rel.origin_country, which may only be filled in detailed results, so
        // details are forced on whenever countries are filtered.
        val isDetails = details || Prefs.filterCountries.isNotEmpty()
        // each provider is enabled by its bit in Prefs.filterProvider
        val providers = listOf(
            1 to ::Movies,
            2 to ::Serials,
            4 to ::Cartoons,
            8 to ::CartoonsTV,
            16 to ::Anime,
            32 to ::Legends,
            64 to if (Prefs.isTMDBSource) ::AnimeTV else ::UHD
        )

        // Providers are queried one after another in list order, and distinctBy keeps the first
        // copy of each id. A provider that returns null adds nothing.
        val releases = providers
            .asSequence()
            .filter { (mask, _) -> (Prefs.filterProvider and mask) == mask }
            .flatMap { (_, provider) ->
                provider().get(isDetails)?.items ?: emptyList()
            }
            .distinctBy { it.id }
            .toMutableList()

        val result = releases.filter { rel ->
            if (Prefs.filterGenres.isNotEmpty()) {
                // With a genre filter set, items with null or empty genre_ids are dropped, and one
                // matching genre is enough to keep an item.
                val genres = rel.genre_ids ?: return@filter false
                if (genres.isEmpty() || genres.none { it in Prefs.filterGenres })
                    return@filter false
            }

            // Zero turns the rating filter off. A missing vote_average counts as 0.0, so with
            // filterRate 6.5 an unrated item is dropped.
            if (Prefs.filterRate != 0.0) {
                val rate = rel.vote_average ?: 0.0
                if (rate < Prefs.filterRate)
                    return@filter false
            }

            if (Prefs.filterCountries.isNotEmpty()) {
                // Countries use the same rule as genres: null or empty lists fail, and any single
                // match passes.
                val countries = rel.origin_country ?: return@filter false
                if (countries.isEmpty() || countries.none { it in Prefs.filterCountries })
                    return@filter false
            }
            true
        }.toMutableList()

        // newest first: first torrent date, else release date; then by rating
        result.sortWith(
            compareByDescending<TmdbId> { rel ->

                rel.torrent?.firstOrNull()?.date?.let {
                    // Items with no parseable date give null, and descending order puts nulls
                    // after all dated items. Ties are broken by higher rating.
                    parseFirstNotNull(dateFormats, it)
                } ?: rel.release_date?.let {
                    parseFirstNotNull(dateFormats, it)
                }

            }.thenByDescending { rel ->
                rel.vote_average ?: 0.0
            }
        )

        // A TMDB source caps the result at 100 items, and any other source caps it at
        // MAX_RELEASES_CAP.
        return ReleaseID(
            "",
            "",
            if (Prefs.isTMDBSource) result.take(100) else result.take(MAX_RELEASES_CAP)
        )
    }

    companion object {
        /**
         * Each provider runs in its own async child, so the fetches overlap, and awaitAll fails if
         * any one of them fails. toSortedSet removes duplicate codes and sorts them in natural
         * string order.
         */
        suspend fun getCountries(): List<String> = withContext(Dispatchers.IO) {
            listOf(
                ::Movies,
                ::Serials,
                ::Cartoons,
                ::CartoonsTV,
                ::Anime,
                ::Legends,
                if (Prefs.isTMDBSource) ::AnimeTV else ::UHD
            ).map { providerRef ->
                async {
                    val providerInstance = providerRef()
                    val items = providerInstance.get(true)?.items ?: emptyList()
                    items.flatMap { it.origin_country ?: emptyList() }
                }
            }.awaitAll()
                .flatten()
                .toSortedSet()
                .toList()
        }
    }
}
