/*
 * Holds one backdrop image's file path, dimensions, aspect ratio, language code and vote figures.
 */
package ru.rentaza.num.tmdb.model.entity

data class Backdrop(
        var aspect_ratio: Double,
        var file_path: String,
        var height: Int,
        var iso_639_1: String,
        var vote_average: Double,
        var vote_count: Int,
        var width: Int
)
