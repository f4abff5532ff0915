/*
 * Holds one non-null rating string with a nullable ISO 3166-1 country code.
 */
package ru.rentaza.num.tmdb.model.content_ratings

data class Result(
    val iso_3166_1: String?,
    val rating: String
)
