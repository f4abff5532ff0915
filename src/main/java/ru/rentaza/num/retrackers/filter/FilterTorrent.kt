/*
 * Drops torrents from search results by name and, optionally, by how well the name matches a
 * request. Both filterList variants run each name through isFilter, which rejects blocked phrases,
 * Dolby Vision tags when Prefs disables them, and words after the last year that match the other,
 * low-quality or audio lists. The request variant then keeps only names scoring at least 40 via
 * equal. Prefs are read again for every torrent, so a changed setting applies on the next call.
 */
package ru.rentaza.num.retrackers.filter

import java.util.Locale

import ru.rentaza.num.retrackers.Request
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.retrackers.equal
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

object FilterTorrent {
    /**
     * Format and book or platform markers; these are always checked, since both callers pass true
     * for fOther.
     */
    private val listFilterOther = listOf("fb2", "pc", "pdf", "doc", "docx", "epub", "djvu", "macos")
    private val listFilterLowQuality = listOf("кпк", "ts", "tc", "3gp", "line", "camrip", "telecine", "telesync", "1xbet")
    private val listFilterAudio = listOf("flac", "flac20", "mp3", "ost", "soundtrack")
    private val listFilterDoVi = listOf("Dolby Vision", "DVHE")
    private val listFilterPhrase = listOf("@[email protected]", "(Score)", "rus/multi", "[multi]", "License GOG", "[GOG]", "от GOG")

    fun filterList(list: List<Torrent>, request: Request?): List<Torrent> {
        return list
            .filter {
                isFilter(
                    it.name,
                    true,
                    !Prefs.searchLowQualityTorrents(),
                    !Prefs.searchAudioTorrents()
                )
            }
            .filter { filterRequest(it, request) }
    }

    fun filterList(list: List<Torrent>): List<Torrent> {
        return list
            .filter {
                isFilter(
                    it.name,
                    true,
                    !Prefs.searchLowQualityTorrents(),
                    !Prefs.searchAudioTorrents()
                )
            }
    }

    /**
     * A score of 40 or higher keeps the torrent; with no request, every torrent is kept.
     */
    private fun filterRequest(torr: Torrent, request: Request?): Boolean {
        val score = request?.equal(torr.name) ?: return true
        return score >= 40
    }

    /**
     * Returns true to keep the name. The phrase and Dolby Vision checks match case-insensitively
     * anywhere in the full name, before any cleaning.
     */
    private fun isFilter(name: String, fOther: Boolean, fLow: Boolean, fAudio: Boolean): Boolean {
        for (it in listFilterPhrase) {
            if (name.lowercase(Locale.getDefault()).contains(it.lowercase(Locale.getDefault()))) {
                return false
            }
        }

        if (!Prefs.searchDVTorrents()) {
            for (it in listFilterDoVi) {
                if (name.lowercase(Locale.getDefault()).contains(it.lowercase(Locale.getDefault()))) {
                    return false
                }
            }
        }

        // only the words after the last year in the name are checked
        val sub = cleanName(name)
            .split("(19|20)\\d\\d".toRegex())
            .last()
            .split(" ")
            .firstOrNull {
                // Example: "Film 2019 camrip" leaves " camrip"; the word camrip contains a
                // low-quality entry, so with fLow set it is found and the name is dropped.
                val word = it.trim()
                (fOther && listFilterOther.any { p -> word.contains(p) })
                        || (fLow && listFilterLowQuality.any { p -> word.contains(p) })
                        || (fAudio && listFilterAudio.any { p -> word.contains(p) })
            }
        return sub == null || sub.isEmpty()
    }

    private fun cleanName(name: String): String {
        return Utils.clearSym(name.replace("|", " "))
    }
}
