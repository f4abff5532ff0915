/*
 * Pairs an integer id with its list of Trailer entries; both are read-only and non-null.
 */
package ru.rentaza.num.tmdb.model.trailers

data class Trailers(
        val id: Int,
        val results: List<Trailer>
)
