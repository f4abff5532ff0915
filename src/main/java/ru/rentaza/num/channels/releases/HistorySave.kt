/*
 * Wraps the history list so Gson writes and reads it as a JSON object.
 */
package ru.rentaza.num.channels.releases

import ru.rentaza.num.tmdb.model.entity.Entity

internal data class HistorySave(val list: List<Entity>)
