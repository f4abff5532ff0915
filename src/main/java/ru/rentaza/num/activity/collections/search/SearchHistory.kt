package ru.rentaza.num.activity.collections.search

/**
 * One search query and the time it was recorded.
 */
data class SearchHistory(
    val srch: String,
    val timestamp: Long,
)
