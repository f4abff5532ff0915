package ru.rentaza.num.tmdb

import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.utils.Utils

/** Loads a title's trailers into entity.videos, in the app's language and in English. */
object Trailers {
    fun get(entity: Entity) {
        if (entity.videos?.results?.isNotEmpty() == true) return
        val json = TMDB.fetch(
            "${entity.media_type}/${entity.id}/videos",
            mapOf("language" to TMDB.lang, "include_video_language" to "${TMDB.lang},en,null")
        ) ?: return
        val videos = Utils.getJson(json, ru.rentaza.num.tmdb.model.trailers.Trailers::class.java) ?: return
        entity.videos = videos
        TMDB.fixEntity(entity)
    }
}
