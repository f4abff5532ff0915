/*
 * Classifies torrent release titles into numeric quality codes and turns codes back into labels.
 * The codes group by resolution in hundreds: 0 is unknown, 1xx is 720p, 2xx is 1080p and 3xx is
 * 2160p. parse normalizes a title with cleanName, keeps only the text after the first year with
 * afterYear, then tests keyword combinations and returns the first match. toString maps each code
 * to a fixed position in a string-array resource read through App.context.
 */
package ru.rentaza.num.retrackers

import ru.rentaza.num.R
import ru.rentaza.num.app.App
import ru.rentaza.num.utils.Utils

object TorrentQuality {
    const val Q_UNKNOWN = 0
    const val Q_WEBDL_720 = 100
    const val Q_BDRIP_720 = 101
    const val Q_BDRIP_HEVC_720 = 102
    const val Q_WEBDL_1080 = 200
    const val Q_BDRIP_1080 = 201
    const val Q_BDRIP_HEVC_1080 = 202
    const val Q_BDREMUX_1080 = 203
    const val Q_WEBDL_SDR_2160 = 300
    const val Q_WEBDL_HDR_2160 = 301
    const val Q_WEBDL_DV_2160 = 302
    const val Q_BDRIP_SDR_2160 = 303
    const val Q_BDRIP_HDR_2160 = 304
    const val Q_BDRIP_DV_2160 = 305
    const val Q_UHD_BDREMUX_SDR = 306
    const val Q_UHD_BDREMUX_HDR = 307
    const val Q_UHD_BDREMUX_DV = 308

    /**
     * Listed in the same order as the resource indices used by toString, so position N here names
     * entry N of the array.
     */
    val listQualityValue = listOf(
        Q_UNKNOWN, Q_WEBDL_720, Q_BDRIP_720, Q_BDRIP_HEVC_720,
        Q_WEBDL_1080, Q_BDRIP_1080, Q_BDRIP_HEVC_1080, Q_BDREMUX_1080,
        Q_WEBDL_SDR_2160, Q_WEBDL_HDR_2160, Q_WEBDL_DV_2160, Q_BDRIP_SDR_2160,
        Q_BDRIP_HDR_2160, Q_BDRIP_DV_2160, Q_UHD_BDREMUX_SDR, Q_UHD_BDREMUX_HDR, Q_UHD_BDREMUX_DV
    )

    /**
     * The resource array is fetched on every call and needs at least 17 entries; any code not
     * listed above yields an empty string.
     */
    fun toString(quality: Int): String {
        val qualityNames = App.context.resources.getStringArray(R.array.entries_torrents_quality)
        return when (quality) {
            Q_UNKNOWN -> qualityNames[0]
            Q_WEBDL_720 -> qualityNames[1]
            Q_BDRIP_720 -> qualityNames[2]
            Q_BDRIP_HEVC_720 -> qualityNames[3]
            Q_WEBDL_1080 -> qualityNames[4]
            Q_BDRIP_1080 -> qualityNames[5]
            Q_BDRIP_HEVC_1080 -> qualityNames[6]
            Q_BDREMUX_1080 -> qualityNames[7]
            Q_WEBDL_SDR_2160 -> qualityNames[8]
            Q_WEBDL_HDR_2160 -> qualityNames[9]
            Q_WEBDL_DV_2160 -> qualityNames[10]
            Q_BDRIP_SDR_2160 -> qualityNames[11]
            Q_BDRIP_HDR_2160 -> qualityNames[12]
            Q_BDRIP_DV_2160 -> qualityNames[13]
            Q_UHD_BDREMUX_SDR -> qualityNames[14]
            Q_UHD_BDREMUX_HDR -> qualityNames[15]
            Q_UHD_BDREMUX_DV -> qualityNames[16]
            else -> ""
        }
    }

    fun parse(name: String): Int {
        var txt = name
        txt = cleanName(txt)
        // Text before the year, such as the film title, is dropped so its digits and words cannot
        // match. A title with no year becomes empty and parses as Q_UNKNOWN. For example, "Film
        // 2020 1080p BDRip HEVC" keeps " 1080p bdrip hevc" and returns Q_BDRIP_HEVC_1080.
        txt = txt.afterYear()
        txt = txt.replace("вdrip", "bdrip")
        // Checks run from 2160 down to 720, and "dolby vision" is tested before "hdr", so a 2160
        // title containing both gets the DV code.
        if (txt.contains("2160") && (txt.contains("bdremux") || txt.contains("bluray"))) {
            if (txt.contains("dolby vision"))
                return Q_UHD_BDREMUX_DV
            if (txt.contains("hdr"))
                return Q_UHD_BDREMUX_HDR
            return Q_UHD_BDREMUX_SDR
        }
        if (txt.contains("2160") && (txt.contains("bdrip"))) {
            if (txt.contains("dolby vision"))
                return Q_BDRIP_DV_2160
            if (txt.contains("hdr"))
                return Q_BDRIP_HDR_2160
            return Q_BDRIP_SDR_2160
        }
        if (txt.contains("2160") && (txt.contains("webdl") || txt.contains("webrip"))) {
            if (txt.contains("dolby vision"))
                return Q_WEBDL_DV_2160
            if (txt.contains("hdr"))
                return Q_WEBDL_HDR_2160
            return Q_WEBDL_SDR_2160
        }
        if (txt.contains("1080") && (txt.contains("remux") || txt.contains("bluray"))) {
            return Q_BDREMUX_1080
        }
        // The HEVC test must come before the plain bdrip test at the same resolution, or the plain
        // case would always match first.
        if (txt.contains("1080") && txt.contains("bdrip") && txt.contains("hevc")) {
            return Q_BDRIP_HEVC_1080
        }
        if (txt.contains("1080") && txt.contains("bdrip")) {
            return Q_BDRIP_1080
        }
        if (txt.contains("1080") && (txt.contains("webdl") || txt.contains("webrip"))) {
            return Q_WEBDL_1080
        }
        if (txt.contains("720") && txt.contains("bdrip") && txt.contains("hevc")) {
            return Q_BDRIP_HEVC_720
        }
        if (txt.contains("720") && txt.contains("bdrip")) {
            return Q_BDRIP_720
        }
        if (txt.contains("720") && (txt.contains("webdl") || txt.contains("webrip"))) {
            return Q_WEBDL_720
        }
        return Q_UNKNOWN
    }

    /**
     * Replaces pipes with spaces, lowercases, applies Utils.clearSym, then collapses runs of
     * whitespace and trims.
     */
    private fun cleanName(name: String): String {
        var txt = name
        txt = txt.replace("|", " ")
        txt = txt.lowercase()
        txt = Utils.clearSym(txt)
        txt = txt.replace("\\s+".toRegex(), " ").trim()
        return txt
    }

    // Returns the text following the first year (19xx/20xx); empty if no year is found
    private fun String.afterYear(): String {
        // "a 2019 b 2020 c" splits into ["a ", " b ", " c"], and the later pieces are joined with
        // spaces into " b   c".
        val list = split("(19|20)\\d\\d".toRegex())
        if (list.size == 1) return ""
        if (list.size == 2) return list[1]
        return list.subList(1, list.size).joinToString(" ")
    }
}
