package ru.rentaza.num.tmdb.model.person

/** A TMDB person with the combined_credits that append_to_response adds. */
data class Person(
    val id: Int,
    val name: String,
    val also_known_as: List<String> = emptyList(),
    val gender: Int,
    val known_for_department: String?,
    val popularity: Double,
    val birthday: String?,
    val deathday: String?,
    val place_of_birth: String?,
    val homepage: String?,
    val biography: String = "",
    var profile_path: String?,
    var combined_credits: PersonCredits?
)
