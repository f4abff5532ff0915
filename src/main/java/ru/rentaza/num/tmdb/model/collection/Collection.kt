/*
 * Holds a collection's id, name, overview, image paths and its member entities as a list.
 */
package ru.rentaza.num.tmdb.model.collection

import ru.rentaza.num.tmdb.model.entity.Entity

data class Collection(
    val backdrop_path: String,
    val id: Int,
    val name: String,
    val overview: String,
    val parts: List<Entity>,
    val poster_path: String
)
