/*
 * A Torrent whose magnet, seed and leech counts and date are scraped from the page at link. The
 * first read of magnet runs parseMagnet, which logs in with stored credentials, gets the page
 * through Cache and sets download, upload and date as side effects. Later reads return the stored
 * magnet. Assigning magnet directly skips the scrape, and an empty value makes the next read
 * scrape again.
 */
package ru.rentaza.num.retrackers.toloka

import android.util.Log
import org.jsoup.Connection
import org.jsoup.Jsoup
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.utils.Prefs

class TolokaTorrent(): Torrent() {
    var link: String = ""
    private var _magnet: String = ""
    override var magnet: String
        get() {
            // An empty result is not kept, so every read after a failed or empty parse calls
            // parseMagnet again.
            if (_magnet.isEmpty())
                _magnet = parseMagnet()
            return _magnet
        }
        set(value) {
            _magnet = value
        }

    private fun parseMagnet(): String {
        var magnet = ""
        try {
            // Page is cached per link for 3 h. Missing credentials, a 404 or a failed login give an
            // empty page.
            val page = Cache.get(link, Cache.TorrentTimeCache) {
                val login = Prefs.get("toloka_login", "")
                val pass = Prefs.get("toloka_password", "")
                var html = ""
                if (login.isNotEmpty() && pass.isNotEmpty()) {
                    val data = mutableMapOf<String, String>()
                    data["username"] = login
                    data["password"] = pass
                    data["autologin"] = "on"
                    data["ssl"] = "on"
                    data["redirect"] = link
                    data["login"] = "Вхід"
                    // The page HTML is taken from this login response itself, after redirects are
                    // followed.
                    val r = Jsoup.connect("https://toloka.to/login.php")
                            .method(Connection.Method.POST)
                            .data(data)
                            .userAgent("Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:79.0) Gecko/20100101 Firefox/79.0")
                            .followRedirects(true)
                            .execute()
                    if (r.statusCode() != 404) {
                        val doc = r.parse()
                        // A response still carrying the login form's title means the login failed,
                        // so html stays empty.
                        if (doc.title() != "Вхід")
                            html = doc.outerHtml()
                    }
                }
                html
            }
            val doc = Jsoup.parse(page)

            //Download
            val download = doc.select("span.leech > b").last()?.ownText()
                    ?: "0"
            // Both counts fall back to "0" when no matching span exists, for example on an empty
            // page.
            this.download = download

            //Upload
            val upload = doc.select("span.seed > b").last()?.ownText()
                    ?: "0"
            this.upload = upload

            //Date
            var date = doc.selectFirst("table.btTbl > tbody > tr:nth-child(3) > td:nth-child(2)")?.ownText()
            // Keeps only the first space-separated token of the cell. A missing cell gives an
            // empty date.
            date = date?.split(" ")?.first() ?: ""
            this.date = date

            //Magnet
            val magnetLink = doc.selectFirst("a[href^=magnet]")
            magnet = magnetLink?.attr("href") ?: ""
        } catch (e: Exception) {
            // Any network or parse error is logged and leaves magnet empty. Fields set before the
            // error keep their new values.
            Log.e("TOLOKA", e.message, e)
        }
        return magnet
    }

    /**
     * The page link serves as this torrent's identity.
     */
    override fun hash(): String {
        return link
    }
}
