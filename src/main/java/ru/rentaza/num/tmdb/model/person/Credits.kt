package ru.rentaza.num.tmdb.model.person

/** The cast and crew of a title. */
data class Credits(
    val cast: List<Cast>?,
    val crew: List<Crew>?
)
