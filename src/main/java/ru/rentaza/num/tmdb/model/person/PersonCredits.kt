package ru.rentaza.num.tmdb.model.person

import ru.rentaza.num.tmdb.model.entity.Entity

/** The works of a person: the titles played in and those worked on. */
data class PersonCredits(
    val cast: List<Entity>?,
    val crew: List<Entity>?
)
