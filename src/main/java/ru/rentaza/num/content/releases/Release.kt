/*
 * Bundles date and time strings with Entity items, which may be null rather than empty.
 */
package ru.rentaza.num.content.releases

import ru.rentaza.num.tmdb.model.entity.Entity

data class Release(val date: String, val time: String, val items: List<Entity>?)
