/*
 * Holds one parsed release feed; items is null when the JSON has no items field.
 */
package ru.rentaza.num.channels.releases

import ru.rentaza.num.tmdb.model.entity.Entity

data class Release(val date: String, val time: String, val items: List<Entity>?)
