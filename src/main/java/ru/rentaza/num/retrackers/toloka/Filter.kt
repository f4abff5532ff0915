/*
 * Keeps torrents whose cleaned name contains the request's cleaned original title, ignoring case.
 */
package ru.rentaza.num.retrackers.toloka

import ru.rentaza.num.retrackers.Request
import ru.rentaza.num.retrackers.Torrent

object Filter {
    fun filter(request: Request, list: List<Torrent>): List<Torrent> {
        val filtered = mutableListOf<Torrent>()
        list.forEach { torrent ->
            val name = prepareTitle(torrent.name)
            val orig = prepareTitle(request.orig_name)
            // A null or fully stripped orig_name becomes empty, and contains("") is true, so every
            // torrent passes.
            if (name.contains(orig, true)) {
                filtered.add(torrent)
            }
        }
        return filtered.toList()
    }

    private fun prepareTitle(name: String?): String {
        var title = name ?: ""
        // Keeps only Latin and Cyrillic letters (Ukrainian ones included), digits, apostrophes and
        // spaces, so "Dune: Part 2" becomes "Dune Part 2".
        title = title.replace(Regex("[^A-Za-z0-9А-Яа-яЁёЇїІіЄєҐґ' ]"), "")
        return title
    }
}
