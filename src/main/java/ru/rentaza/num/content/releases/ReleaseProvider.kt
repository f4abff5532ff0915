/*
 * Maps a category name to one shared provider instance and returns that provider's list,
 * optionally without titles the user has viewed. Each lookup locks the chosen provider, so calls
 * for one category run one at a time.
 */
package ru.rentaza.num.content.releases

import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.utils.Prefs

object ReleaseProvider {
    const val MOVIES = "movies"
    const val SERIALS = "serials"
    const val CARTOONS = "cartoons"
    const val CARTOONSTV = "cartoonstv"
    const val LEGENDS = "legends"
    const val UHD = "uhd"
    const val ANIME = "anime"
    const val ANIMETV = "animetv"
    const val FILTER = "filter"
    const val HISTORY = "history"
    const val FAVORITE = "favorite"

    private val providers = mapOf<String, ReleaseProviderI>(
        Pair(MOVIES, Movies()),
        Pair(SERIALS, Serials()),
        Pair(CARTOONS, Cartoons()),
        Pair(CARTOONSTV, CartoonsTV()),
        Pair(LEGENDS, Legends()),
        Pair(UHD, UHD()),
        Pair(ANIME, Anime()),
        Pair(ANIMETV, AnimeTV()),
        Pair(FILTER, Filter()),
        Pair(HISTORY, History()),
        Pair(FAVORITE, Favorite())
    )

    /**
     * An unknown name, a null list or any exception yields null, and details are never requested.
     * Viewed titles are removed only when filter is set and viewedType is not "0".
     */
    fun get(name: String, filter: Boolean): ReleaseID? {
        return providers[name]?.let {
            return synchronized(it) {
                try {
                    val lst = try {
                        it.get(false)
                    } catch (e: Exception) {
                        return null
                    }
                    if (lst == null)
                        null
                    else {
                        if (Prefs.viewedType != "0" && filter)
                            ReleaseID(lst.date, lst.time, filterViewed(lst.items ?: emptyList()))
                        else
                            lst
                    }
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    /**
     * With viewedType "2", expired entries are cleared first; ids are matched as strings against
     * each pair's first value.
     */
    private fun filterViewed(lst: List<TmdbId>): List<TmdbId> {
        if (Prefs.viewedType == "2")
            Prefs.clearExpiredViewedMovie()

        val viewed = Prefs.viewedMovies
        return lst.filter { i -> !viewed.map { it.first }.contains(i.id.toString()) }
    }

}

/**
 * Keeps date and time; a null item list stays null.
 */
fun ReleaseID.take(n: Int) = ReleaseID(date, time, items?.take(n))
