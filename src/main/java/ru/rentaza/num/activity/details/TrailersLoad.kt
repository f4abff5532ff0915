/*
 * Starts trailer retrieval for an entity through Trailers.get and ignores whatever it returns.
 */
package ru.rentaza.num.activity.details

import ru.rentaza.num.tmdb.Trailers
import ru.rentaza.num.tmdb.model.entity.Entity

internal class TrailersLoad(
    private val entity: Entity,
) {

    fun run() {
        Trailers.get(entity)
    }
}
