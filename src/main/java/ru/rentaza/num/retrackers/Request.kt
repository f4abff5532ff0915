/*
 * Holds a search request and scores how well a release title matches it. equal delegates to
 * matchScore, which cuts the title before its year and then strips bracketed text and symbols.
 * getCount then measures how many characters the remainder shares with the request's name and
 * original name.
 */
package ru.rentaza.num.retrackers

import ru.rentaza.num.utils.Utils

data class Request(
    val name: String,
    val orig_name: String,
    val year: Int,
    val type: String
)

fun Request.equal(name: String): Int = this.matchScore(name)

private fun Request.matchScore(fullname: String): Int {
    var fname = fullname.replace("1080", "").replace("2160", "")
    var score = 0
    /**
     * For "tv" the title is cut at its first 19xx or 20xx year. Otherwise it is cut at the request
     * year or the year before, and a title with neither scores 0. The year search runs on text
     * with 1080 and 2160 removed, so a resolution alone cannot match it.
     */
    var name = if (type == "tv") {
        Regex("(19|20)\\d\\d").split(fullname).first().trim()
    } else {
        if (fname.indexOf(year.toString()) >= 0)
            fullname.split("$year").first().trim()
        else if (fname.indexOf((year - 1).toString()) >= 0)
            fullname.split("${year - 1}").first().trim()
        else
            ""
    }
    if (name.isNotEmpty()) {
        name = name.replace("\\[.*?\\]".toRegex(), "")
        name = name.replace("\\(.*?\\)".toRegex(), "")
        name = name.removeChars()
        val full = this.name.removeChars()
        val orig = this.orig_name.removeChars()
        if (full.isEmpty() && orig.isEmpty())
            return score
        if (full.isNotEmpty())
            score += name.getCount(full)

        if (orig.isNotEmpty() && full != orig)
            score += name.getCount(orig)
        else if (orig.isEmpty() && this.name != this.orig_name)
            score = score shl 1
        // Example: with full and orig at 10 characters each and a 20-character name, the score
        // becomes (20/20)*100 = 100.
        if (score >= 100)
            score = (((full.length + orig.length).toDouble() / name.length.toDouble()) * 100).toInt()
    }
    return score
}

/**
 * Gives the percentage of this string's distinct characters that also occur in fnd; "abc" against
 * "abx" shares 2 of 3, giving 66. An empty receiver gives 0/0 = NaN, which toInt turns into 0.
 */
private fun String.getCount(fnd: String): Int {
    val sym = this.toCharArray().asIterable().distinct()
    var cnt = 0
    val fndchr = fnd.toCharArray().asIterable().distinct()
    for (ch in fndchr) {
        if (sym.contains(ch))
            cnt++
    }
    val res = (cnt.toDouble() / sym.size.toDouble()) * 100
    return res.toInt()
}

private fun String.removeChars(): String {
    return Utils.clearSym(this)
}
