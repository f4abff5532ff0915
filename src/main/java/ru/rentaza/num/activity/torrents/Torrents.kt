/*
 * Fetches torrents from RetrackerProvider, either for an Entity or for a text query, and launches
 * one in an external app. Both load paths return an empty list at once when nothing is found.
 * Otherwise they apply Sort.unique when Prefs.showUniqTorrs() is on, then Sort.sort and
 * Sort.viewedUp in that order, and copy the entity runtime onto each result. startTorrent turns a
 * bare info-hash into a magnet link, adds entity details as extras and opens it only if some app
 * can handle the intent, recording viewed and history state only in that case.
 */
package ru.rentaza.num.activity.torrents

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

import com.google.gson.Gson

import ru.rentaza.num.R
import ru.rentaza.num.app.App
import ru.rentaza.num.content.releases.History
import ru.rentaza.num.retrackers.RetrackerProvider
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.shedulers.Scheduler
import ru.rentaza.num.tmdb.Urls
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.tmdb.model.entity.lite
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Sort
import ru.rentaza.num.utils.Utils

object Torrents {
    fun load(entity: Entity): List<Torrent> {
        var list = RetrackerProvider.find(entity)
        if (list.isEmpty())
            return emptyList()
        if (Prefs.showUniqTorrs())
            list = Sort.unique(list)
        list = Sort.sort(list)
        list = Sort.viewedUp(list)
        // A null runtime leaves the torrents unchanged; otherwise each one gets the same value as
        // text.
        entity.runtime?.let { runtime ->
            list.forEach {
                it.runtime = runtime.toString()
            }
        }
        return list
    }

    /**
     * The pipeline matches the Entity overload; here the entity is optional and supplies only the
     * runtime.
     */
    fun load(query: String, entity: Entity?): List<Torrent> {
        var list = RetrackerProvider.find(query)
        if (list.isEmpty())
            return emptyList()
        if (Prefs.showUniqTorrs())
            list = Sort.unique(list)
        list = Sort.sort(list)
        list = Sort.viewedUp(list)
        entity?.runtime?.let { runtime ->
            list.forEach {
                it.runtime = runtime.toString()
            }
        }
        return list
    }

    /**
     * Length chooses the alphabet: 40 or 64 hex characters in either case, or 32 uppercase Base32
     * characters A-Z and 2-7. Any other length, including empty input, gives false.
     */
    fun isAnyValidInfoHash(input: String): Boolean {
        return when (input.length) {
            40 -> input.matches(Regex("^[0-9a-fA-F]{40}$")) // SHA-1
            64 -> input.matches(Regex("^[0-9a-fA-F]{64}$")) // SHA-256
            32 -> input.matches(Regex("^[A-Z2-7]{32}$")) // Base32 (без =)
            else -> false
        }
    }

    /**
     * Преобразует любой формат хэша в магнет-ссылку
     */
    fun infoHashToMagnet(hexHash: String): String? {
        // Input that is not a bare hash returns null. A 40-character hash "ABCD…" becomes
        // "magnet:?xt=urn:btih:abcd…".
        if (!isAnyValidInfoHash(hexHash)) return null

        // Приводим к нижнему регистру
        val hash = hexHash.lowercase()

        // Магнет-ссылка (минимально подробная версия)
        return "magnet:?xt=urn:btih:$hash"
    }

    fun startTorrent(entity: Entity?, torr: Torrent, isChooser: Boolean): Boolean {
        if (torr.magnet.isEmpty()) {
            App.toast(R.string.error_get_magnet, true)
            return false
        }
        var intent = Intent(Intent.ACTION_VIEW)
        // Links starting with "http" are typed as a torrent file. An existing "magnet:?…" string
        // fails the hash check and is passed through unchanged.
        if (torr.magnet.startsWith("http")) {
            intent.setDataAndType(Uri.parse(torr.magnet), "application/x-bittorrent")
        } else {
            val magnet = infoHashToMagnet(torr.magnet) ?: torr.magnet
            intent.setData(Uri.parse(magnet))
        }
        // NEW_TASK is needed because the launch goes through App.context rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (entity != null) {
            intent.putExtra("title", "[NUM] " + torr.name)
            entity.poster_path?.let {
                intent.putExtra("poster", Urls.replaceOrigImg(it))
            }
            entity.media_type?.let {
                intent.putExtra("category", it)
            }
            intent.putExtra("info", Gson().toJson(lite(entity)))
        }

        // Timestamp, viewed, last-torrent and history records are written only when an app
        // resolves the intent.
        if (intent.resolveActivity(App.context.packageManager) != null) {
            Sort.setTimestamp(torr)
            if (entity != null) {
                Prefs.setViewedMovie(entity)
                Prefs.setLastTorrent(entity, torr)
            }
            // Any viewed-type setting other than "0" schedules an update after a launch.
            if (Prefs.getViewedType() != "0")
                Scheduler.scheduleUpdate(false)

            if (isChooser) {
                intent.putExtra("action", "choose")
                val chooser = Intent.createChooser(intent, "")
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                chooser.putExtra("action", "choose")
                if (intent.resolveActivity(App.context.packageManager) != null) {
                    App.context.startActivity(chooser)
                }
            } else {
                App.context.startActivity(intent)
            }
            if (entity != null)
                History.add(entity)
            return true
        } else {
            // Posting to the main looper lets this failure branch show the toast and the info from
            // any thread.
            Handler(Looper.getMainLooper()).post {
                App.toast(R.string.error_app_torr_not_found, true)
                Utils.showTorrServeInfo()
            }
            return false
        }
    }
}
