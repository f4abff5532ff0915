/*
 * Long-press handler for recommendation posters that toggles the entity's Watch Next membership.
 * It ignores the view and the position.
 */
package ru.rentaza.num.activity

import android.view.View
import ru.rentaza.num.channels.WatchNext
import ru.rentaza.num.tmdb.model.entity.Entity

object RecommendationLongClickHandler : Function3<View, Entity, Int, Unit> {
    override fun invoke(v: View, ent: Entity, pos: Int) {
        if (WatchNext.isWatchNext(ent)) {
            WatchNext.delete(ent)
        } else {
            WatchNext.add(ent)
        }
    }
}
