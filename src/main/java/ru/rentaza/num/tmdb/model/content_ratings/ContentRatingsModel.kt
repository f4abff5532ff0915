/*
 * Groups rating results under one id; results may be null, so check before iterating.
 */
package ru.rentaza.num.tmdb.model.content_ratings

data class ContentRatingsModel(
    val id: Int,
    val results: List<Result>?
)
