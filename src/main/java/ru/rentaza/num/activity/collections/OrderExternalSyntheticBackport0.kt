package ru.rentaza.num.activity.collections

import java.util.Objects

import ru.rentaza.num.content.TmdbId
import ru.rentaza.num.content.colletions.model_collections.Collection
import ru.rentaza.num.tmdb.model.entity.Entity

object OrderExternalSyntheticBackport0 {
    // Returns the index of the first type case matching the input, starting at labelCount
    @JvmStatic
    fun switchDispatch(input: Any?, labelCount: Int): Int {
        // Throws IndexOutOfBoundsException unless labelCount is 0..3; 3 passes but always yields
        // -2.
        Objects.checkIndex(labelCount, 4)
        val checkedLabel: Int
        // Null returns -1, which is distinct from -2 for no matching case.
        if (input == null) {
            return -1
        }
        if (labelCount != 0 && labelCount != 1 && labelCount != 2) {
            checkedLabel = -2
        } else {
            if (labelCount == 0 && input is Entity) {
                checkedLabel = 0
            } else if (labelCount != 2 && input is TmdbId) {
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
