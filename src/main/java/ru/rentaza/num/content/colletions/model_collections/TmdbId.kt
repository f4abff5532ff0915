/*
 * Pairs an integer id with a media_type string, and data-class equality compares both.
 */
package ru.rentaza.num.content.colletions.model_collections

data class TmdbId(
    val id: Int,
    val media_type: String
)
