/*
 * Defines a search-history record and builds a dropdown adapter over the stored history. The
 * history is copied into a mutable list, because ArrayAdapter's add and remove need one.
 */
package ru.rentaza.num.activity.collections.search

import android.content.Context
import android.widget.ArrayAdapter

import ru.rentaza.num.R
import ru.rentaza.num.utils.Prefs

data class SearchHistory(
    val srch: String,
    val timestamp: Long,
)

fun getSearchHistoryAdapter(context: Context): ArrayAdapter<String> {
    return ArrayAdapter(context, R.layout.dropdown_item,
        R.id.autoCompleteItem, Prefs.getSearchHistory(context).toMutableList()
    )
}
