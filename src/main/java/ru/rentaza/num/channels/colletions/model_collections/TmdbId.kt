/*
 * One part of a collection, read by Gson from the keys id and media_type.
 */
package ru.rentaza.num.channels.colletions.model_collections

data class TmdbId(
        val id: Int,
        val media_type: String
) {
}
