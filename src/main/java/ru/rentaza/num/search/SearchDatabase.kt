/*
 * Builds a MatrixCursor in SearchProvider's projection order, one row per title that has an id.
 */
package ru.rentaza.num.search

import android.database.Cursor
import android.database.MatrixCursor
import ru.rentaza.num.tmdb.model.entity.Entity

/** Turns titles into the rows of search suggestions that the launcher shows. */
object SearchDatabase {
    fun getMatrix(list: List<Entity>): Cursor {
        val cursor = MatrixCursor(SearchProvider.getQueryProjection(), list.size)
        // Indexes count after the filter, so _ID runs 0, 1, 2 without gaps; a year that isn't a
        // number becomes null.
        list.filter { it.id != null }.forEachIndexed { index, e ->
            cursor.addRow(
                arrayOf<Any?>(
                    index,
                    e.title,
                    e.overview,
                    e.poster_path,
                    if (e.media_type == "tv") "video/tv" else "video/movie",
                    e.year?.toIntOrNull(),
                    e.id.toString(),
                    e.media_type
                )
            )
        }
        return cursor
    }
}
