/*
 * Offers named filters for one torrent list and returns the torrents a chosen filter keeps. The
 * constructor starts from the saved filters and, for a positive season count, appends season
 * filters and a releaser filter. Regex filters join parts with "&", and every part must match.
 * Plain filters use "," for required terms, "*" for alternatives and a leading "!" for negation,
 * each compared against whole words of a normalized name.
 */
package ru.rentaza.num.filter

import java.util.Locale

import ru.rentaza.num.retrackers.Torrent

class FilterTorrents(val torrs: List<Torrent>, seasons: Int) {
    private var filters: FiltersData? = FilterData.readFilters()
    /**
     * With seasons of 0 or less only the saved filters are offered. Otherwise season entries
     * follow the saved ones, and the releaser entry comes last.
     */
    init {
        if (seasons > 0) {
            val sFlt = FilterData.getSeasonsFilter(seasons)
            if (sFlt != null) {
                if (filters != null)
                    filters?.filters = filters!!.filters + sFlt.filters
                if (filters == null)
                    filters = sFlt
            }

            val rFlt = FilterData.getReleasers()
            if (filters != null)
                filters?.filters = filters!!.filters + rFlt.filters
            if (filters == null)
                filters = rFlt
        }
    }

    val names: List<String>
        @JvmName("namesProperty") get() = getNames()

    fun getNames(): List<String> {
        return filters?.filters?.map { it.name }
                ?: listOf<String>()
    }

    /**
     * The name should come from getNames: first throws NoSuchElementException when no filter has
     * that name, and with duplicate names the first one wins.
     */
    fun getTorrents(name: String): List<Torrent> {
        val flt = filters?.filters?.first { it.name == name }
        if (flt != null) {
            val out = arrayListOf<Torrent>()
            for (t in torrs) {
                if (!isRemove(t.name, flt))
                    out.add(t)
            }
            return out
        }
        return listOf<Torrent>()
    }

    /**
     * Returns true as soon as any part fails. Example: "hevc|265&1080" keeps "Show 1080p HEVC" but
     * removes a 720p HEVC release.
     */
    private fun isRemove(name: String, filter: FltData): Boolean {
        if (filter.isRegex) {
            val split = filter.filter.split("&")
            for (s in split) {
                if (!(Regex(s, RegexOption.IGNORE_CASE).containsMatchIn(name)))
                    return true
            }
            return false
        } else {
            val split = filter.filter.split(",")
            for (s in split) {
                if (!checkFilter(name, s))
                    return true
            }
            return false
        }
    }

    /**
     * Example: for the name "Film [1080p] (2020)", the term "1080p*720p" passes through its first
     * alternative, and "!cam" passes because no word equals cam.
     */
    private fun checkFilter(name: String, filter: String): Boolean {
        val flt = filter.trim().lowercase(Locale.getDefault())
        if (flt.contains("*")) {
            val split = flt.split("*")
            for (s in split) {
                var isNo = false
                var sFlt = s
                if (s.startsWith("!")) {
                    isNo = true
                    sFlt = s.substring(1)
                }
                var res = isContain(name, sFlt)
                if (isNo)
                    res = !res
                if (res)
                    return true
            }
            return false
        } else {
            var isNo = false
            var sFlt = flt
            if (flt.startsWith("!")) {
                isNo = true
                sFlt = flt.substring(1)
            }
            var res = isContain(name, sFlt)
            if (isNo)
                res = !res
            return res
        }
    }

    /**
     * Uses exact word equality, not substring matching, so the term "1080" does not match the word
     * "1080p".
     */
    private fun isContain(name: String, flts: String): Boolean {
        val cName = cleanName(name).split(" ")
        for (n in cName) {
            if (n.trim() == flts.trim())
                return true
        }
        return false
    }

    /**
     * Only the name is normalized, not the filter terms. For example, "Film [1080p] (2020)"
     * becomes "film 1080p 2020".
     */
    private fun cleanName(name: String): String {
        return name.lowercase(Locale.getDefault())
                .replace("_", "")
                .replace("!", "")
                .replace(":", "")
                .replace("'", "")
                .replace(".", "")
                .replace(",", "")
                .replace("ё", "е")
                .replace("й", "и")
                .replace("(", "")
                .replace(")", "")
                .replace("[", "")
                .replace("]", "")
                .replace("{", "")
                .replace("}", "")
                .replace("/", " ")
                .replace("\\", " ")
                .replace("|", " ")
                .replace("  ", " ")
    }
}
