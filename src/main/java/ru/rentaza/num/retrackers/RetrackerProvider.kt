/*
 * Searches every configured torrent source in parallel for one title or free-text query and merges
 * what they return. Each find launches one coroutine per provider, appends results to a shared
 * list under a local lock and records the names of failing providers in a second list. It then
 * blocks the calling thread until all jobs finish or a deadline passes, cancels the rest and
 * reports failures by toast. The entity variant first builds a Request that includes an English
 * title looked up from TMDB, and it runs the quality filter on the merged list; the query variant
 * returns the raw results.
 */
package ru.rentaza.num.retrackers

import java.util.Collections
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import ru.rentaza.num.R
import ru.rentaza.num.app.App
import ru.rentaza.num.app.jackTimeout
import ru.rentaza.num.filter.FilterQuality
import ru.rentaza.num.retrackers.jackett.Jackett
import ru.rentaza.num.retrackers.megapeer.MegaPeer
import ru.rentaza.num.retrackers.numParser.NUMParser
import ru.rentaza.num.retrackers.rutor.Rutor
import ru.rentaza.num.retrackers.torrserver.TSParser
import ru.rentaza.num.retrackers.tpb.ThePirateBay
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.model.entity.Entity
import ru.rentaza.num.utils.Coroutines
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

private const val TAG = "RetrackerProvider"

object RetrackerProvider {

    /**
     * The order here sets only the launch order. Results are appended in whatever order providers
     * finish, so the order of the merged list is not fixed.
     */
    private val providers = listOf(TSParser(), NUMParser(), Jackett(), Rutor(), MegaPeer(), ThePirateBay())

    fun find(entity: Entity): List<Torrent> {
        // Without a title or media type, no provider is queried and no TMDB call is made.
        if (entity.title.isNullOrEmpty() || entity.media_type.isNullOrEmpty())
            return emptyList()

        val titleTMDB =
            if (entity.original_language == "en") {
                entity.original_title
            } else {
                // This is a blocking lookup of the same entity in English; a null result leaves
                // titleTMDB null.
                val entityTMDB = TMDB.videoDetail("${entity.media_type}/${entity.id}", "en")
                entityTMDB?.title
            }

        // Example: a non-English entity titled Y whose English TMDB title is X gets orig_name X.
        // If the English title equals Y, entity.original_title is used instead, or an empty string
        // when that is missing. If the English title is missing, it also falls back to
        // entity.original_title.
        val originalTitle =
            if (titleTMDB != entity.title)
                titleTMDB ?: entity.original_title ?: ""
            else
                entity.original_title ?: ""

        // A year that is absent or not numeric becomes 0. A missing type falls back to movie,
        // though the guard above already rules out an empty one.
        val titleForTracker = Request(
            name = entity.title ?: "",
            orig_name = originalTitle,
            year = entity.year?.toIntOrNull() ?: 0,
            type = entity.media_type ?: "movie"
        )

        val torrents = arrayListOf<Torrent>()
        val lock = Object()

        val failedProviders = Collections.synchronizedList(mutableListOf<String>())
        val jobs = arrayListOf<Job>()
        providers.forEach { api ->
            jobs.add(Coroutines.launch(javaClass.name) {
                try {
                    api.find(titleForTracker).also {
                        synchronized(lock) {
                            torrents += it
                        }
                    }
                } catch (e: CancellationException){
                    throw e
                } catch (e: RKNException) {
                    synchronized(failedProviders) { failedProviders.add(api.javaClass.simpleName) }
                    e.message?.let { msg ->
                        App.toast("${App.context.getString(R.string.error_rkn)}: $msg", true)
                    } ?: run {
                        App.toast("${App.context.getString(R.string.error_parse)} ${api.javaClass.simpleName}", true)
                    }
                } catch (e: Exception) {
                    // Any other error only records the provider name for the summary.
                    synchronized(failedProviders) { failedProviders.add(api.javaClass.simpleName) }
                }
            })
        }

        // Example: with Jackett disabled the wait is 30000 + 5000 = 35000 ms. With Jackett enabled
        // on a host that does not contain the name checked here, the wait is jackTimeout plus 5000
        // ms.
        val timeout = if (!Prefs.isJackettEnabled || Prefs.jackettHost.contains("jac.red", true)) 30000L else jackTimeout
        Utils.debugLog("RetrackerProvider", "find timeout: ${timeout + 5000}")
        // runBlocking holds the caller's thread for up to the full timeout.
        runBlocking {
            withTimeoutOrNull((timeout + 5000).milliseconds) { jobs.joinAll() }
        }
        // Jobs still running after the deadline are cancelled; jobs that have already finished are
        // unaffected.
        jobs.forEach { it.cancel() }

        // A provider ending just now may still append, so a copy is taken under the lock.
        val found = synchronized(lock) { torrents.toList() }
        val filtered = FilterQuality.filterTorrents(found)
        // If the quality filter removes everything, the unfiltered results are returned rather
        // than an empty list.
        val result = filtered.ifEmpty { found }

        // Оповещение о провалившихся RET
        val failed = synchronized(failedProviders) { failedProviders.toList() }
        // The wording of the summary toast depends on whether any provider produced results.
        if (failed.isNotEmpty()) {
            if (found.isNotEmpty()) {
                App.toast(
                    App.context.getString(
                        R.string.retrackers_failed,
                        failed.joinToString(", "),
                        App.context.getString(R.string.torrent_pref),
                        App.context.getString(R.string.retracker_pref)
                    ), true
                )
            } else {
                App.toast(
                    App.context.getString(
                        R.string.retrackers_fail_all,
                        failed.joinToString(", "),
                        App.context.getString(R.string.torrent_pref),
                        App.context.getString(R.string.retracker_pref)
                    ), true
                )
            }
        }

        return result
    }

    /**
     * This uses the same fan-out as the entity search, but it passes the raw query string to each
     * provider and applies no quality filter.
     */
    fun find(query: String): List<Torrent> {
        val torrents = arrayListOf<Torrent>()
        val lock = Object()

        val failedProviders = Collections.synchronizedList(mutableListOf<String>())
        val jobs = arrayListOf<Job>()
        providers.forEach { api ->
            jobs.add(Coroutines.launch(javaClass.name) {
                try {
                    api.find(query).also {
                        synchronized(lock) {
                            torrents += it
                        }
                    }
                } catch (e: RKNException) {
                    synchronized(failedProviders) { failedProviders.add(api.javaClass.simpleName) }
                    e.message?.let { msg ->
                        App.toast("${App.context.getString(R.string.error_rkn)}: $msg", true)
                    } ?: run {
                        App.toast("${App.context.getString(R.string.error_parse)} ${api.javaClass.simpleName}", true)
                    }
                } catch (e: Exception) {
                    synchronized(failedProviders) { failedProviders.add(api.javaClass.simpleName) }
                    // Unlike the entity search, this variant also writes other errors to the debug
                    // log.
                    Utils.debugLog("RetrackerProvider", "${api.javaClass.simpleName} failed: ${e.message}")
                }
            })
        }

        val timeoutQuery = if (!Prefs.isJackettEnabled || Prefs.jackettHost.contains("jac.red", true)) 30000L else jackTimeout
        runBlocking {
            withTimeoutOrNull((timeoutQuery + 5000).milliseconds) { jobs.joinAll() }
        }
        jobs.forEach { it.cancel() }

        // Оповещение о провалившихся RET
        val failed = synchronized(failedProviders) { failedProviders.toList() }
        if (failed.isNotEmpty()) {
            if (torrents.isNotEmpty()) {
                App.toast(
                    App.context.getString(
                        R.string.retrackers_failed,
                        failed.joinToString(", "),
                        App.context.getString(R.string.torrent_pref),
                        App.context.getString(R.string.retracker_pref)
                    ), true
                )
            } else {
                App.toast(
                    App.context.getString(
                        R.string.retrackers_fail_all,
                        failed.joinToString(", "),
                        App.context.getString(R.string.torrent_pref),
                        App.context.getString(R.string.retracker_pref)
                    ), true
                )
            }
        }

        // A copy is returned under the lock because a provider that was just cancelled may still
        // be appending.
        return synchronized(lock) { torrents.toList() }
    }
}
