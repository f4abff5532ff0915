/*
 * Represents a Torlook torrent whose magnet is fetched lazily. The first read of magnet downloads
 * the page at link through Cache.get and extracts the single-quoted magnet URI from its HTML. A
 * failure is printed and yields "", which leaves the field empty, so later reads try again. Its
 * hash joins name and link.
 */
package ru.rentaza.num.retrackers.torlook

import android.net.Uri
import java.nio.charset.Charset
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.utils.Http

class Torrent : ru.rentaza.num.retrackers.Torrent() {
    var link = ""
    override var magnet = ""
        get() {
            if (field.isEmpty())
                field = readMagnet()
            return field
        }

    override fun hash(): String {
        return name + link
    }

    private fun readMagnet(): String {

        try {
            val fn = {
                val uri = Uri.parse(link)
                val hc = Http(uri)
                try {
                    hc.connect()
                    val ist = hc.inputStream
                    val html = ist?.bufferedReader(Charset.defaultCharset())?.readText() ?: ""
                    html
                } finally {
                    hc.close()
                }
            }
            // 1000L * 60 * 60 * 4 is 14,400,000, four hours in milliseconds.
            val html = Cache.get(link, 1000L * 60 * 60 * 4, 5, fn)

            // The search includes the opening quote; index++ skips it, and the next quote ends the
            // URI, so "'magnet:?xt=urn:btih:AB'" yields magnet:?xt=urn:btih:AB.
            var index = html.indexOf("'magnet:?xt=urn:btih:")
            if (index != -1) {
                index++
                val magnetStart = html.substring(index)
                val end = magnetStart.indexOf("'")
                if (end != -1) {
                    return html.substring(index, end + index) // magnet
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
