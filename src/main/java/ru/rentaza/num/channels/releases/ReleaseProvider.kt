/*
 * Looks up a release source by name and returns its entities, optionally dropping those marked as
 * viewed. Each name maps to a single shared provider instance, and calls to one provider are
 * serialized by locking that instance.
 */
package ru.rentaza.num.channels.releases

import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.utils.Prefs

object ReleaseProvider {
    const val Movies = "movies"
    const val Serials = "serials"
    const val Cartoons = "cartoons"
    const val Legends = "legends"
    const val Filter = "filter"

    const val History = "history"

    private val providers = mapOf<String, ReleaseProviderI>(
            Movies to ru.rentaza.num.channels.releases.Movies(),
            Serials to ru.rentaza.num.channels.releases.Serials(),
            Cartoons to ru.rentaza.num.channels.releases.Cartoons(),
            Legends to ru.rentaza.num.channels.releases.Legends(),
            Filter to ru.rentaza.num.channels.releases.Filter(),
            History to ru.rentaza.num.channels.releases.History()
    )

    fun get(name: String, filter: Boolean): List<Entity> {
        // An unknown name yields an empty list.
        return providers[name]?.let {
            synchronized(it) {
                try {
                    val lst = it.get()
                    // A viewedType of "0" or filter = false returns the list unfiltered.
                    if (Prefs.viewedType == "0" || !filter)
                        return lst
                    else
                        return filterViewed(lst)
                } catch (e: Exception) {
                    return emptyList()
                }
            }
        } ?: emptyList()
    }

    private fun filterViewed(lst: List<Entity>): List<Entity> {
        // With viewedType "2", expired viewed entries are cleared before the filter runs.
        if (Prefs.viewedType == "2")
            Prefs.clearExpiredViewedMovie()

        // Viewed ids are compared as strings, so each entity id is converted with toString before
        // the lookup.
        val viewed = Prefs.viewedMovies.map { it.first }

        return lst.filter {
            !viewed.contains(it.id.toString())
        }
    }
}
