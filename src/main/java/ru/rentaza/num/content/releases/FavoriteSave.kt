/*
 * Gson wrapper for the favorites file, holding the titles under the list key.
 */
package ru.rentaza.num.content.releases

import ru.rentaza.num.content.TmdbId

internal data class FavoriteSave(
    val list: List<TmdbId>
)
