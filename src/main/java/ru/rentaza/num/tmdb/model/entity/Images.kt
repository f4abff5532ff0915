package ru.rentaza.num.tmdb.model.entity

/** The /images answer of a title. */
data class Images(
    val backdrops: List<Image>?,
    val posters: List<Image>?
)
