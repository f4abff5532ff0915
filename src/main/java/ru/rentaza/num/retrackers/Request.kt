package ru.rentaza.num.retrackers

/**
 * When type is "tv", the title is cut at the first year-like number instead of at year.
 */
data class Request(
    val name: String,
    val orig_name: String,
    val year: Int,
    val type: String
)
