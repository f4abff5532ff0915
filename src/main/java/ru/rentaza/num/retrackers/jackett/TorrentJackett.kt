/*
 * Turns a result link into a magnet URI and caches the result for each link. When a preference
 * allows it and the link is plain http, the link is fetched without following redirects. A
 * torrent-file body is decoded and rebuilt into a magnet from its info hash, trackers and name. A
 * redirect to a magnet URI is taken as it is. Any failure or empty result leaves the original link
 * as the magnet.
 */
package ru.rentaza.num.retrackers.jackett

import android.net.Uri

import com.drariro.bencoding.BencodedDict
import com.drariro.bencoding.BencodedList
import com.drariro.bencoding.BencodedString
import com.drariro.bencoding.Decoder
import com.drariro.binary.asBinaryString

import org.jsoup.Jsoup

import ru.rentaza.num.cache.Cache
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

class TorrentJackett : Torrent() {
    var categories: List<Int> = emptyList()

    override fun parseMagnet(link: String) {
        try {
            // Cached for three hours; a null result becomes "".
            magnet = Cache.get(link, Cache.TorrentTimeCache) {
                if (Prefs.get("parse_torrent_links", false) && link.startsWith("http://", ignoreCase = true)) {
                    // Redirects are not followed, so a 3xx reply that points at a magnet can be
                    // read below. HTTP errors and any content type are accepted rather than
                    // thrown.
                    val r = Jsoup
                        .connect(link)
                        .ignoreContentType(true)
                        .ignoreHttpErrors(true)
                        .followRedirects(false)
                        .timeout(30000)
                        .execute()

                    Utils.debugLog("TorrentJackett", "r.code: " + r.statusCode())
                    val type = r.contentType() ?: ""

                    var hash = ""
                    var dname = ""
                    var trackers = ""
                    // Integer division groups status codes, so 200 or 206 both give 2.
                    if ((r.statusCode() / 100) == 2 && type.equals("application/x-bittorrent", true)) {
                        val bencode = r.bodyAsBytes().asBinaryString(true)
                        val decoder = Decoder(bencode)
                        val data = decoder.decode() as BencodedDict
                        for ((k, v) in data) {
                            when (k.value.utf8) {
                                "announce-list" -> {
                                    for (al in v as BencodedList) {
                                        // Each announce-list tier is a list, and only its first
                                        // tracker becomes a tr parameter.
                                        val tracker = (al as BencodedList)[0] as BencodedString
                                        trackers += "&tr=${Uri.encode(tracker.value.utf8)}"
                                    }
                                }
                                "info" -> {
                                    for ((ik, iv) in v as BencodedDict) {
                                        when (ik.value.utf8) {
                                            "name" -> {
                                                dname = Uri.encode((iv as BencodedString).value.utf8)
                                                Utils.debugLog("TorrentJackett", "d.name: $dname")
                                            }
                                        }
                                    }
                                    // The hex SHA-1 of the re-encoded info dictionary is the
                                    // torrent's v1 info hash.
                                    hash = v.encode().sha1.hex
                                    Utils.debugLog("TorrentJackett", "digest: $hash")
                                }
                            }
                        }
                        // Trackers and name are added only when a hash exists, giving
                        // magnet:?xt=urn:btih:<hash>&tr=...&dn=<name>.
                        if (hash.isNotEmpty()) {
                            magnet = "magnet:?xt=urn:btih:$hash$trackers"
                            if (dname.isNotEmpty())
                                magnet += "&dn=$dname"
                        }
                    } else if ((r.statusCode() / 100) == 3) {
                        if (r.hasHeader("Location")) {
                            val loc = r.header("Location")
                            Utils.debugLog("TorrentJackett", "location: $loc")
                            if (loc?.startsWith("magnet:") == true)
                                magnet = loc
                        }
                    }
                }
                // The lambda returns whatever magnet holds now, so a non-torrent reply caches the
                // earlier value.
                magnet
            } ?: ""
        } catch (e: Exception) {
        }
        if (magnet.isEmpty())
            magnet = link
    }
}
