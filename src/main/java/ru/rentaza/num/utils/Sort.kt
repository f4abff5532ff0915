/*
 * Orders torrent lists and removes duplicates. The sort order comes either from the "torrent_sort"
 * preference or from an explicit index: 0 to 3 select date, size, uploads or downloads, and any
 * other value falls back to date. Size sorting turns readable sizes into bytes through getSize.
 * unique puts rutor entries first so they survive when duplicate info-hashes are dropped. viewedUp
 * ranks torrents by the timestamp that setTimestamp stores in default shared preferences.
 */
package ru.rentaza.num.utils

import androidx.preference.PreferenceManager
import ru.rentaza.num.app.App
import ru.rentaza.num.retrackers.Torrent

object Sort {
    fun sort(torrs: List<Torrent>): List<Torrent> {
        // The preference is stored as a string, so the keys here are strings, unlike the Int
        // overload below.
        when (PreferenceManager.getDefaultSharedPreferences(App.context).getString("torrent_sort", "0")) {
            "0" -> return sortByDate(torrs)
            "1" -> return sortBySize(torrs)
            "2" -> return sortByUpload(torrs)
            "3" -> return sortByDownload(torrs)
            else -> return sortByDate(torrs)
        }
    }

    fun sort(torrs: List<Torrent>, type: Int):List<Torrent>{
        when (type) {
            0 -> return sortByDate(torrs)
            1 -> return sortBySize(torrs)
            2 -> return sortByUpload(torrs)
            3 -> return sortByDownload(torrs)
            else -> return sortByDate(torrs)
        }
    }

    private fun sortByDate(torrs: List<Torrent>): List<Torrent> {
        // A date that fails to parse counts as 0L and sinks to the end. A fresh SimpleDateFormat
        // is built for each element.
        return torrs.sortedByDescending {
            try {
                java.text.SimpleDateFormat(
                    "dd.MM.yyyy",
                    java.util.Locale.US
                ).parse(it.date)?.getTime()
            } catch (e: java.lang.Exception) {
                0L
            }
        }
    }

    // Largest first
    private fun sortBySize(torrs: List<Torrent>): List<Torrent> {
        // Negating the size gives largest first, and sortedBy is stable, so equal sizes keep their
        // input order.
        return torrs.sortedBy { -getSize(it) }
    }

    private fun sortByUpload(torrs: List<Torrent>): List<Torrent> {
        // Non-numeric counts become null, which sorts below every number, so those entries end up
        // last.
        return torrs.sortedByDescending { it.upload.toIntOrNull() }
    }

    private fun sortByDownload(torrs: List<Torrent>): List<Torrent> {
        return torrs.sortedByDescending { it.download.toIntOrNull() }
    }

    //===========================

    //Torrent size in bytes
    internal fun getSize(t: Torrent): Long {
        // Sizes look like "1,5 GB", split on the non-breaking space. Without one, the last two
        // chars are taken as the unit and one separator char before them is skipped; a shorter
        // text counts as size 0.
        val ar = t.size.split("\u00A0").toMutableList()
        // Example: "1.5 GB" with a plain space splits into "1.5" and "GB".
        if (ar.size < 2 && t.size.length >= 3) {
            ar.clear()
            ar.add(t.size.substring(0, t.size.length - 3))
            ar.add(t.size.substring(t.size.length - 2))
        }
        if (ar.size > 1) {
            var size = 0.0
            try {
                // An unparseable number leaves 0.0, so the result is 0 whatever the unit.
                size = ar[0].replace(",", ".").toDouble()
            } catch (e: Exception) {
            }
            val unit = ar[1].lowercase(java.util.Locale.getDefault())
            // Example: "1,5 GB" gives 1.5 × 1024³ = 1610612736 bytes.
            when (unit) {
                "mb", "мб" -> {
                    size *= 1024.0
                    size *= 1024.0
                }
                "gb", "гб" -> {
                    size *= 1024.0
                    size *= 1024.0
                    size *= 1024.0
                }
                "tb", "тб" -> {
                    size *= 1024.0
                    size *= 1024.0
                    size *= 1024.0
                    size *= 1024.0
                }
                else -> {
                    return 0
                }
            }
            return size.toLong()
        }
        return 0
    }


    //===========================

    //if rutor, make it first
    private fun rutor1st(torrs: List<Torrent>): List<Torrent> {
        return torrs.sortedBy {
            when {
                // The sort is stable, so order inside each group stays as it came in.
                it.source.startsWith("rutor", ignoreCase = true) -> -1
                it.source.contains("rutor", ignoreCase = true) -> 0
                else -> 1
            }
        }
    }

    fun unique(torrs: List<Torrent>): List<Torrent> {
        val hist: HashSet<String> = HashSet<String>()
        val result = mutableListOf<Torrent>()
        rutor1st(torrs).forEach { t ->
            val hash = if (t.magnet.contains("magnet:?xt=urn:btih:"))
                // Lowercasing and cutting at "&" make case or parameter variants of one info-hash
                // match. Other links are compared whole and case-sensitively.
                t.magnet.lowercase(java.util.Locale.ROOT).substringAfter("magnet:?xt=urn:btih:")
                    .substringBefore("&")
            else
                t.magnet
            // Only the first torrent seen with a given key is kept, which after rutor1st favours
            // rutor.
            if (hist.add(hash))
                result.add(t)
        }
        return result
    }

    fun viewedUp(torrs: List<Torrent>): List<Torrent>{
        return torrs.sortedByDescending { getTimestamp(it) }
    }

    fun getTimestamp(torr: Torrent):Long{
        val prefs = PreferenceManager.getDefaultSharedPreferences(App.context)
        // A torrent with no stored timestamp reads as 0 and ranks below viewed ones.
        return prefs.getLong(torr.hash() + "_tstamp", 0L)
    }

    fun setTimestamp(torr: Torrent){
        val pref = PreferenceManager.getDefaultSharedPreferences(App.context).edit()
        pref.putLong(torr.hash() + "_tstamp", System.currentTimeMillis())
        // apply saves asynchronously, so the write may not be on disk yet when this returns.
        pref.apply()
    }
}
