/*
 * One collection as read by Gson, whose field names must match the JSON keys exactly.
 */
package ru.rentaza.num.channels.colletions.model_collections

data class Collection(
        val id: Int,
        val name: String,
        val overview: String,
        var parts: List<TmdbId>,
        val poster_path: String,
        val backdrop_path: String
)
