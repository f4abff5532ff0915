/*
 * Removes the given loading row from the fragment's rows adapter.
 */
package ru.rentaza.num.activity.details

import androidx.leanback.widget.ListRow

internal fun DetailsFragment.removeLoadingRow(loadingRow: ListRow) =
        rowsAdapter.remove(loadingRow)
