/*
 * Represents one search result: text fields taken from a tracker, plus quality and voice codes
 * parsed from the name. The full constructor derives those codes, the copy constructor carries
 * them over, and the empty constructor leaves them at 0. getBitrate turns the size text and the
 * runtime in minutes into megabits per second. unixTime reads date as dd.MM.yyyy and returns
 * seconds. Subclasses may override magnet, parseMagnet and hash.
 */
package ru.rentaza.num.retrackers

import java.text.SimpleDateFormat
import java.util.Locale

open class Torrent {
    var name: String = ""
    var date: String = ""
    open var magnet: String = ""
    var size: String = ""
    var upload: String = ""
    var download: String = ""
    var runtime: String = ""
    var source: String = ""
    var quality: Int = 0
    var voice: Int = 0

    constructor()

    constructor(name: String, date: String, magnet: String, size: String, upload: String, download: String, runtime: String, source: String) {
        this.name = name
        this.date = date
        this.magnet = magnet
        this.size = size
        this.upload = upload
        this.download = download
        this.runtime = runtime
        this.source = source
        this.quality = TorrentQuality.parse(name)
        this.voice = TorrentVoice.parse(name)
    }

    constructor(t: Torrent) {
        this.name = t.name
        this.date = t.date
        this.magnet = t.magnet
        this.size = t.size
        this.upload = t.upload
        this.download = t.download
        this.runtime = t.runtime
        this.source = t.source
        this.quality = t.quality
        this.voice = t.voice
    }

    fun getBitrate(): Float {
        // A runtime that is missing or not numeric gives a duration of 0, so the division below
        // yields Infinity, or NaN when the size is also 0.
        val dur = (runtime.toFloatOrNull() ?: 0f) * 60 // m to s
        var sz = 0f // Mbit
        // Units are matched in Latin or Cyrillic, ignoring case, and a comma decimal separator is
        // accepted. Example: "1,5 GB" with runtime "90" gives 1.5*1024*8 = 12288 Mbit over 5400 s,
        // about 2.28.
        if (size.contains("GB", true) || size.contains("ГБ", true)) {
            val stri = size.uppercase(Locale.getDefault()).replace("GB", "").replace("ГБ", "").replace(",", ".").trim()
            sz = stri.toFloatOrNull() ?: 0f // GB
            sz *= 1024f // MB
            sz *= 8f // Mbit
        } else if (size.contains("MB", true) || size.contains("МБ", true)) {
            val stri = size.uppercase(Locale.getDefault()).replace("MB", "").replace("МБ", "").replace(",", ".").trim()
            sz = stri.toFloatOrNull() ?: 0f // MB
            sz *= 8f // Mbit
        } else if (size.contains("KB", true) || size.contains("КБ", true)) {
            val stri = size.uppercase(Locale.getDefault()).replace("KB", "").replace("КБ", "").replace(",", ".").trim()
            sz = stri.toFloatOrNull() ?: 0f // KB
            sz /= 1024f // MB
            sz *= 8f // Mbit
        }
        // A size with no known unit leaves sz at 0, so the result is 0.
        return sz / dur
    }

    val bitrate: Float
        /**
         * The JvmName keeps this getter from clashing with getBitrate() on the JVM.
         */
        @JvmName("bitrateProperty") get() = getBitrate()

    /** Takes the magnet from a tracker's link; a plain link is kept as it is. */
    open fun parseMagnet(link: String) {
        magnet = link
    }

    open fun hash(): String {
        return name + magnet
    }

    // dd.mm.yyyy
    fun unixTime(): Long {
        // A date that cannot be parsed gives 0. Parsing uses the default time zone, and the
        // milliseconds are cut to seconds.
        return try {
            val sdf = SimpleDateFormat("dd.MM.yyyy")
            val d = sdf.parse(date)
            d!!.time / 1000
        } catch (e: Exception) {
            0
        }
    }
}
