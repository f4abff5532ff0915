/*
 * Holds one search result entry; every field is nullable, so any of them may be absent.
 */
package ru.rentaza.num.retrackers.torlook.model

data class Data(
    val date: Long?,
    val leechers: String?,
    val magnet: String?,
    val seeders: String?,
    val size: Long?,
    val title: String?,
    val topic_url: String?,
    val tracker: String?
)
