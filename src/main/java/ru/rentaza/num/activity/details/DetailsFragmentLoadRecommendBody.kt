/*
 * Turns a recommendation list into a row that takes the loading row's place, showing the first ten
 * items at once and adding the rest later on the main thread; an empty list only removes the
 * loading row.
 */
package ru.rentaza.num.activity.details

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rentaza.num.R
import ru.rentaza.num.activity.details.presenters.EntityPresenter
import ru.rentaza.num.tmdb.model.entity.Entity

internal fun DetailsFragment.loadRecommendBody(loadingRow: ListRow, recList: List<Entity>) {
    val firstLoad = 10
    val recAdapter = ArrayObjectAdapter(EntityPresenter())
    recAdapter.addAll(0, recList.take(firstLoad))
    val itemCount = recAdapter.size()
    if (itemCount > 0) {
        // Replacing at the loading row's index keeps the new row in the same position among the
        // rows.
        val index = rowsAdapter.indexOf(loadingRow)
        rowsAdapter.replace(
                index,
                ListRow(HeaderItem(0, getString(R.string.recommendation)), recAdapter)
        )
    } else
        rowsAdapter.remove(loadingRow)

    // The rest of the recommendations are appended in the background
    if (recList.size > firstLoad)
        coroutineScope.launch(Dispatchers.Default) {
            val lastItems = recList.drop(firstLoad)
            withContext(Dispatchers.Main) {
                // Inserts from index 10, right after the first batch.
                recAdapter.addAll(firstLoad, lastItems)
            }
        }
}
