package ru.rentaza.num.content.releases

import ru.rentaza.num.utils.Prefs

class Anime : TMDBReleaseProvider("anime") {

    override fun get(details: Boolean): ReleaseID? {
        return if (Prefs.isTMDBSource) {
            super.get(details)
        } else {
            // Non-TMDB source reads anime_id.json; take(1000) trims it, and null stays null.
            val releases = getReleases("/releases/anime_id.json")
            if (releases != null)
                releases.take(1000)
            else
                null
        }
    }
}
