package ru.rentaza.num.content

import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.model.entity.Entity

/**
 * Path is media_type and id joined by "/".
 */
fun TmdbId.getEntity(): Entity? {
    return TMDB.video("$media_type/$id")
}
