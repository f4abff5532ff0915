package ru.rentaza.num.tmdb.model.person

/** A member of a title's crew and the job done. */
data class Crew(
    val id: Int,
    val name: String?,
    var profile_path: String?,
    val job: String = ""
)
