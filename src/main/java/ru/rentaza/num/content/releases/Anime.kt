/*
 * Serves anime releases from the TMDB-backed parent when Prefs selects TMDB, otherwise from a
 * fixed JSON list capped at MAX_RELEASES_CAP.
 */
package ru.rentaza.num.content.releases

import ru.rentaza.num.app.MAX_RELEASES_CAP
import ru.rentaza.num.utils.Prefs

class Anime : TMDBReleaseProvider("anime") {

    override fun get(details: Boolean): ReleaseID? {
        // Prefs is checked on every call, so a source switch applies on the next get.
        return if (Prefs.isTMDBSource) {
            super.get(details)
        } else {
            // Non-TMDB source reads anime_id.json; take(MAX_RELEASES_CAP) trims it, and null stays null.
            val releases = getReleases("/releases/anime_id.json")
            if (releases != null)
                releases.take(MAX_RELEASES_CAP)
            else
                null
        }
    }
}
