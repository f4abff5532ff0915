/*
 * Converts one Torrs search entry into the app's Torrent model, filling absent text fields with
 * empty strings and deriving quality and voice from the title.
 */
package ru.rentaza.num.retrackers.torrs

import ru.rentaza.num.activity.utils.setLanguage
import ru.rentaza.num.app.App
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.retrackers.TorrentQuality
import ru.rentaza.num.retrackers.TorrentVoice
import ru.rentaza.num.utils.ByteFmt

class TorrentTorrs : Torrent() {
    companion object {
        fun fromTorrs(t: TorrsT): TorrentTorrs {
            val torrent = TorrentTorrs()
            torrent.name = t.title ?: ""

            t.createTime?.apply {
                // Assumes createTime starts with a yyyy-MM-dd date, which is rewritten as
                // dd.MM.yyyy; a value shorter than ten characters throws.
                val year = this.substring(0, 4)
                val month = this.substring(5, 7)
                val day = this.substring(8, 10)
                torrent.date = "$day.$month.$year"
            }

            torrent.magnet = t.magnet ?: ""
            if (t.size != null && t.size!! > 0) {
                setLanguage(App.context)
                torrent.size = ByteFmt.byteFmt(App.context, t.size!!)
            }
            // Falls back to the localized sizeName whenever the byte count produced no size text.
            if (torrent.size.isEmpty())
                torrent.size = ByteFmt.localeSize(t.sizeName) ?: ""
            torrent.upload = t.sid?.toString() ?: ""
            torrent.download = t.pir?.toString() ?: ""
            torrent.source = "Torrs [${t.trackerName ?: ""}]"
            torrent.quality = TorrentQuality.parse(torrent.name)
            torrent.voice = TorrentVoice.parse(torrent.name)

            return torrent
        }
    }
}
