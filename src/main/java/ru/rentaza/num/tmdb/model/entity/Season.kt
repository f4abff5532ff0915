package ru.rentaza.num.tmdb.model.entity

/** A season of a tv show as listed in its details. */
data class Season(
    val name: String?,
    val season_number: Int?,
    val air_date: String?,
    var poster_path: String?
)
