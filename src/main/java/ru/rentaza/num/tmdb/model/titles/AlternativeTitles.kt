package ru.rentaza.num.tmdb.model.titles

/** Other titles of a movie (titles) or a tv show (results), each with its country. */
data class AlternativeTitles(
    val titles: List<AltTitle>?,
    val results: List<AltTitle>?
) {
    data class AltTitle(val title: String, val iso_3166_1: String)
}
