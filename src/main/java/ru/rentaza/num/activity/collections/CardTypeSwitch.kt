package ru.rentaza.num.activity.collections

import java.util.Objects

import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.content.colletions.model_collections.Collection
import ru.rentaza.num.tmdb.model.entity.Entity

/**
 * The type switch over a home row's card items (Entity, TmdbId, Collection).
 */
object CardTypeSwitch {
    // Returns the index of the first type case matching the input, starting at case restart
    @JvmStatic
    fun switchDispatch(input: Any?, restart: Int): Int {
        // Throws IndexOutOfBoundsException unless restart is 0..3; 3 passes but always yields -2.
        Objects.checkIndex(restart, 4)
        val checkedLabel: Int
        // Null returns -1, which is distinct from -2 for no matching case.
        if (input == null) {
            return -1
        }
        if (restart != 0 && restart != 1 && restart != 2) {
            checkedLabel = -2
        } else {
            if (restart == 0 && input is Entity) {
                checkedLabel = 0
            } else if (restart != 2 && input is TmdbId) {
                checkedLabel = 1
            } else
                if (input is Collection) {
                    checkedLabel = 2
                } else {
                    checkedLabel = -2
                }
        }
        return checkedLabel
    }
}
