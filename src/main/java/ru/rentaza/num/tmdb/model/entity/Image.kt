package ru.rentaza.num.tmdb.model.entity

/** One image of a title's image list (the shape of [Backdrop] and [Poster]). */
data class Image(
    var aspect_ratio: Double,
    var file_path: String,
    var height: Int,
    var iso_639_1: String?,
    var vote_average: Double,
    var vote_count: Int,
    var width: Int
)
