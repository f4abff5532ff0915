/*
 * Requests the entity's images, then starts its backdrop timer.
 */
package ru.rentaza.num.activity.details

import ru.rentaza.num.tmdb.Images
import ru.rentaza.num.tmdb.model.entity.Entity

internal fun DetailsFragment.loadPosterBody(ent: Entity) {
    Images.get(ent)
    startBackdropTimer(ent)
}
