/*
 * One curated collection; parts lists its titles as TmdbId values.
 */
package ru.rentaza.num.content.colletions.model_collections

data class Collection(
    val id: Int,
    val name: String,
    val overview: String,
    var parts: List<TmdbId>,
    var poster_path: String,
    val backdrop_path: String
)
