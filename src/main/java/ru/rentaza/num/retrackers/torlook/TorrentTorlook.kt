/*
 * Gives a torrent entry whose magnet link is pulled from its page on demand: the first read of
 * magnet while empty calls readMagnet, which loads the page through Cache using Http on an IO
 * coroutine and cuts out the single-quoted magnet URI. Any failure yields an empty string, which
 * leaves the field empty, so a later read tries again.
 */
package ru.rentaza.num.retrackers.torlook

import android.net.Uri
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.utils.Http

class TorrentTorlook : Torrent() {
    var link: String = ""

    override fun hash(): String {
        // Combining name and link keeps same-named entries from different pages apart.
        return name + link
    }

    // Resolved lazily from the torrent page on first access
    override var magnet: String = ""
        get() {
            if (field.isEmpty())
                field = readMagnet()
            return field
        }

    private fun readMagnet(): String {
        try {
            // Page body is cached for three hours
            val html = Cache.get(link, 60000L * 60 * 3) {
                var res = ""
                // runBlocking waits for the joined IO job, so res is filled before the lambda
                // returns it.
                runBlocking {
                    GlobalScope.launch(Dispatchers.IO) {
                        val uri = Uri.parse(link)
                        val http = Http(uri)
                        try {
                            http.connect()
                            res = http.inputStream?.bufferedReader(Charset.defaultCharset())?.readText() ?: ""
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            http.close()
                        }
                    }.join()
                }
                res
            }
            if (html.isNullOrEmpty())
                return ""

            // Skip the opening quote; the link ends at the next quote
            var start = html.indexOf("'magnet:?xt=urn:btih:") + 1
            // A missing marker makes indexOf return -1, which the +1 turns into 0.
            if (start == 0)
                return ""
            // end is counted from start, so start 10 and end 40 give substring(10, 50).
            val end = html.substring(start).indexOf("'")
            if (end == -1)
                return ""
            return html.substring(start, start + end)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
