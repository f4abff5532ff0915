package ru.rentaza.num.tmdb.model.person

/** An actor of a title and the part played. */
data class Cast(
    val id: Int,
    val name: String?,
    var profile_path: String?,
    val character: String?
)
