/*
 * Loads recommendations for an entity, then on the main dispatcher either removes the loading row
 * when none came back or fills that row with them.
 */
package ru.rentaza.num.activity.details

import androidx.leanback.widget.ListRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rentaza.num.tmdb.model.entity.Entity

internal class RecommendLoad(
    private val fragment: DetailsFragment,
    private val entity: Entity,
    private val row: ListRow,
) {

    suspend fun run() {
        // Runs in the caller's context; only the view updates below switch to Main.
        val list = fragment.loadRecommendEntities(entity)
        // An empty result leaves nothing to show, so the placeholder row is dropped.
        if (list.isEmpty()) {
            withContext(Dispatchers.Main) {
                fragment.removeLoadingRow(row)
            }
            return
        }

        withContext(Dispatchers.Main) {
            fragment.loadRecommendBody(row, list)
        }
    }
}
