package ru.rentaza.num.content.releases

import ru.rentaza.num.app.MAX_RELEASES_CAP
import ru.rentaza.num.utils.Prefs

class CartoonsTV : TMDBReleaseProvider("cartoonstv") {
    override fun get(details: Boolean): ReleaseID? {
        return if (Prefs.isTMDBSource) {
            super.get(details)
        } else {
            // Non-TMDB source reads cartoons_tv_id.json, trimmed by take(MAX_RELEASES_CAP); a failed read
            // yields null.
            val releases = getReleases("/releases/cartoons_tv_id.json")
            if (releases != null)
                releases.take(MAX_RELEASES_CAP)
            else
                null
        }
    }
}
