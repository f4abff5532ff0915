/*
 * Holds one page of Entity results with the page number and total counts, all as mutable vars.
 */
package ru.rentaza.num.tmdb.model.entity

data class Entities(
    var page: Int,
    var total_results: Int,
    var total_pages: Int,
    var results: List<Entity>
)
