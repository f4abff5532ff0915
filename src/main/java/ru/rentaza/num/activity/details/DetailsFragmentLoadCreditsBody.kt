/*
 * Adds cast and crew rows for an entity after its full details load, then removes the loading row.
 */
package ru.rentaza.num.activity.details

import androidx.leanback.widget.ListRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rentaza.num.tmdb.Person
import ru.rentaza.num.tmdb.model.entity.Entity

internal suspend fun DetailsFragment.loadCreditsBody(ent: Entity, loadingRow: ListRow) {
    loadFullDetails(ent)
    // If neither the entity nor the fetch yields credits, it returns early and the loading row
    // stays.
    val credits = ent.credits ?: Person.getMediaCredits(ent.media_type, ent.id) ?: return
    withContext(Dispatchers.Main) {
        addCast(credits)
        addCrew(credits)
        rowsAdapter.remove(loadingRow)
    }
}
