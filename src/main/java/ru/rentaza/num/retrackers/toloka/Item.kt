/*
 * Holds one title and year with its list of torrent threads.
 */
package ru.rentaza.num.retrackers.toloka

data class Item(val title: String, val year: Int, val threads: List<TTorrent>)
