package ru.rentaza.num.activity.details

import java.util.Objects
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.tmdb.model.entity.Season
import ru.rentaza.num.tmdb.model.person.Cast
import ru.rentaza.num.tmdb.model.person.Crew
import ru.rentaza.num.tmdb.model.trailers.Trailer

/**
 * The type switch over the details screen's row items (Entity, Trailer, Season, Cast, Crew).
 */
object DetailsItemTypeSwitch {
    // Returns the index of the first type, starting at case restart, that obj matches;
    // -1 for null, -2 when nothing matches.
    @JvmStatic
    fun switchDispatch(obj: Any?, restart: Int): Int {
        // restart must be in 0..5 or IndexOutOfBoundsException is thrown; 5 passes this check but
        // skips every case, so it returns -2.
        Objects.checkIndex(restart, 6)
        if (obj == null) {
            return -1
        }
        // Cases are tried in order, so the first matching type at or after case restart wins.
        if (restart == 0 && (obj is Entity)) {
            return 0
        }
        if (restart <= 1 && (obj is Trailer)) {
            return 1
        }
        if (restart <= 2 && (obj is Season)) {
            return 2
        }
        if (restart <= 3 && (obj is Cast)) {
            return 3
        }
        if (restart <= 4 && (obj is Crew)) {
            return 4
        }
        return -2
    }
}
