package ru.rentaza.num.content

import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.model.entity.Entity

/**
 * Path is media_type and id joined by "/".
 */
fun TmdbId.getEntity(): Entity? {
    return TMDB.video("$media_type/$id")
}

/**
 * A title in a release list: its TMDB id and type, with what the lists filter and sort by (genres,
 * rating, countries, release date) and the torrents the release server found for it.
 */
data class TmdbId(
    val id: Int,
    val media_type: String,
    val torrent: List<Torrent>? = null,
    val genre_ids: List<Int?>? = null,
    val vote_average: Double? = null,
    val vote_count: Int? = null,
    val origin_country: List<String>? = null,
    val release_date: String? = null,
)
