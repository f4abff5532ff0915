/*
 * Holds a collection's id, name and image paths, without the member entities or overview that
 * Collection carries.
 */
package ru.rentaza.num.tmdb.model.entity

data class BelongsToCollection(
    val backdrop_path: String,
    val id: Int,
    val name: String,
    val poster_path: String
)
