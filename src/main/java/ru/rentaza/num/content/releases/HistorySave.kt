/*
 * Gson maps this object to and from the JSON stored in the history file.
 */
package ru.rentaza.num.content.releases

import ru.rentaza.num.content.TmdbId

internal data class HistorySave(
    val list: List<TmdbId>
)
