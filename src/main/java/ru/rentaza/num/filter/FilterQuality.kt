/*
 * Narrows TMDB entries and torrents to the quality values chosen in Prefs.torrentsQuality, each
 * parsed as an Int. An empty selection returns the input unchanged.
 */
package ru.rentaza.num.filter

import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.utils.Prefs

object FilterQuality {
    /**
     * An entity stays only if its torrent list is non-null and holds at least one torrent of a
     * chosen quality.
     */
    fun filterEntity(ents: List<TmdbId>): List<TmdbId> {
        val q = Prefs.torrentsQuality.map {
            it.toInt()
        }
        if (q.isEmpty())
            return ents
        return ents.filter {
            it.torrent?.filter {
                q.contains(it.quality)
            }?.isNotEmpty() ?: false
        }
    }

    fun filterTorrents(torrs: List<Torrent>): List<Torrent> {
        val q = Prefs.torrentsQuality.map {
            it.toInt()
        }
        if (q.isEmpty())
            return torrs
        return torrs.filter {
            q.contains(it.quality)
        }
    }
}
