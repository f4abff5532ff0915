/*
 * Fetches the torrent's description page in a background coroutine, caches the HTML, and scrapes
 * it for a magnet link and the seeding and downloading counts. Results are written into inherited
 * fields, so callers see them only after the launched coroutine finishes.
 */
package ru.rentaza.num.retrackers.megapeer

import android.text.TextUtils
import org.jsoup.Jsoup
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.utils.Coroutines

class TorrentMegapeer : Torrent() {

    var torrentDescription = ""

    /**
     * Returns at once if either count is already set or no page URL is known, so filled torrents
     * are not fetched again.
     */
    fun getDescription() {
        if (upload.isNotEmpty() || download.isNotEmpty())
            return

        if (torrentDescription.isEmpty())
            return

        Coroutines.launch("MegaPeerInfo") {
            // Page is cached for three hours
            val body = Cache.get(torrentDescription, Cache.TorrentTimeCache) {
                // A failed request yields an empty string, which parses to an empty document, so
                // both counts fall back to "0".
                try {
                    val doc = Jsoup.connect(torrentDescription)
                        .followRedirects(false)
                        .timeout(30000)
                        .referrer(torrentDescription)
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36 Edg/91.0.864.59")
                        .get()
                    doc.toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
            }

            val document = Jsoup.parse(body ?: "")
            val downloadBlock = document.select("div#download")
            val link = downloadBlock.select("a").first()?.attr("href")
            // An existing magnet link is kept. Only a link starting with "magnet" replaces a
            // non-magnet value.
            if (!magnet.startsWith("magnet") && link?.startsWith("magnet") == true)
                magnet = link

            val stat = document.select("table#details").select("tr")
            for (i in stat.indices) {
                // Rows are matched by their first cell's label, and the last cell holds the
                // number. A row with no cells gives the string "null", which the checks below turn
                // into "0".
                if (stat[i].children().first()?.text() == "Раздают")
                    upload = stat[i].children().last()?.text().toString()
                if (stat[i].children().first()?.text() == "Качают")
                    download = stat[i].children().last()?.text().toString()
            }
            // Blank or non-numeric values become "0", for example "1,2" fails isDigitsOnly.
            if (upload.isBlank() || !TextUtils.isDigitsOnly(upload)) upload = "0"
            if (download.isBlank() || !TextUtils.isDigitsOnly(download)) download = "0"
        }
    }
}
