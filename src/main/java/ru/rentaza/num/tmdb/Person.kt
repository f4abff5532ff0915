package ru.rentaza.num.tmdb

import ru.rentaza.num.tmdb.model.person.Credits
import ru.rentaza.num.tmdb.model.person.PersonCredits
import ru.rentaza.num.utils.Utils

/** People: a title's cast and crew, a person's details and works. */
object Person {
    fun getMediaCredits(mediaType: String?, id: Int?): Credits? {
        if (mediaType.isNullOrEmpty() || id == null) return null
        val json = TMDB.fetch("$mediaType/$id/credits", mapOf("language" to TMDB.lang)) ?: return null
        return Utils.getJson(json, Credits::class.java)?.let { TMDB.fixCredits(it) }
    }

    fun getPersonDetail(personID: Int): ru.rentaza.num.tmdb.model.person.Person? {
        val json = TMDB.fetch(
            "person/$personID",
            mapOf("language" to TMDB.lang, "append_to_response" to "combined_credits")
        ) ?: return null
        val person = Utils.getJson(json, ru.rentaza.num.tmdb.model.person.Person::class.java) ?: return null
        person.profile_path = person.profile_path?.let { TMDB.imageUrl(it).replace("original", "h632") }
        return person
    }

    /**
     * A person's works ready to show: movies and tv only, each title once, fixed like any title,
     * the most voted first.
     */
    fun fixPersonCredits(c: PersonCredits): PersonCredits {
        fun fix(list: List<ru.rentaza.num.tmdb.model.entity.Entity>?) = list.orEmpty()
            .filter { it.media_type == "movie" || it.media_type == "tv" }
            .distinctBy { "${it.media_type}/${it.id}" }
            .map { TMDB.fixEntity(it) }
            .sortedByDescending { it.vote_count ?: 0 }
        return PersonCredits(cast = fix(c.cast), crew = fix(c.crew))
    }
}
