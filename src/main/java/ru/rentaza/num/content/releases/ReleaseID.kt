/*
 * Holds a release list's date and time with its nullable TMDB items.
 */
package ru.rentaza.num.content.releases

import ru.rentaza.num.content.TmdbId

data class ReleaseID(val date: String, val time: String, val items: List<TmdbId>?)
