/*
 * Carries one thread's id, title, imdb id and an optional size string.
 */
package ru.rentaza.num.retrackers.toloka

data class TTorrent(val id: Int, val title: String, val imdb_id: Long, val torrent_size: String?)
