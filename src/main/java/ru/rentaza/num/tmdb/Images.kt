/*
 * Fetches an entity's backdrops and posters from the TMDB images endpoint once, turning their
 * paths into sized URLs and caching the result on the entity.
 */
package ru.rentaza.num.tmdb

import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.tmdb.model.entity.Image
import ru.rentaza.num.utils.Utils

object Images {

    fun get(entity: Entity) {

        // A failed fetch leaves this null, so the next call retries.
        if (entity.images == null) {
            val params = LinkedHashMap<String, String>()
            params["language"] = TMDB.lang
            // Requests images in the current language, in English, or with no language.
            params["include_image_language"] = TMDB.lang + ",en,null"

            TMDB.fetch("${entity.media_type}/${entity.id}/images", params)?.also { response ->

                val images = Utils.getJson(response, ru.rentaza.num.tmdb.model.entity.Images::class.java)

                images?.also { i ->
                    // Turn relative paths into full URLs at sizes suited to each image kind
                    if (!i.backdrops.isNullOrEmpty()) {
                        for (n in 0 until i.backdrops.size) {
                            // Every "original" in the built URL becomes the w1280 size.
                            i.backdrops[n].file_path = TMDB.imageUrl(i.backdrops[n].file_path).replace("original", "w1280")
                        }
                    }

                    if (!i.posters.isNullOrEmpty()) {
                        for (n in 0 until i.posters.size) {
                            i.posters[n].file_path = TMDB.imageUrl(i.posters[n].file_path).replace("original", "w500")
                        }
                    }
                }

                // Stays null if parsing failed.
                entity.images = images
            }
        }
    }
}
