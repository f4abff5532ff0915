/*
 * Searches a Jackett server for torrents and turns its JSON results into TorrentJackett entries.
 * The find overloads check the enabled flag in Prefs and then route to findTV, findMov or a plain
 * "all" query. The TV and movie paths try successively looser query strings, pausing QUERY_DELAY
 * between tries, and stop at the first one that yields results. Each query goes through parse,
 * which asks the healthy indexers first and then all indexers. Pages are fetched by getPage
 * through Cache, and parseJsonResponse maps and category-filters the results.
 * CancellationException and RKNException pass upward unchanged.
 */
package ru.rentaza.num.retrackers.jackett

import android.net.Uri
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import ru.rentaza.num.app.App
import ru.rentaza.num.app.jackTimeout
import ru.rentaza.num.cache.Cache
import ru.rentaza.num.retrackers.Provider
import ru.rentaza.num.retrackers.RKNException
import ru.rentaza.num.retrackers.Request
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.retrackers.TorrentQuality
import ru.rentaza.num.retrackers.TorrentVoice
import ru.rentaza.num.retrackers.filter.FilterTorrent
import ru.rentaza.num.utils.ByteFmt
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

class Jackett : Provider() {
    companion object {
        private const val TAG = "Jackett"

        /**
         * Pause in milliseconds between consecutive server queries. It is used between query
         * variants in findTV and findMov, and between the two indexer URLs in parse.
         */
        private const val QUERY_DELAY = 1000

        // Категории TV-сериалов (5000-5080)
        private val TV_CATEGORIES = 5000..5080

        // Категории фильмов (2000-2080)
        private val MOVIE_CATEGORIES = 2000..2080
    }

    /**
     * Only a type of exactly "tv" goes to findTV; every other value, "movie" included, goes to
     * findMov. When Jackett is disabled in Prefs, an empty list comes back and no request is made.
     */
    override suspend fun find(request: Request): List<Torrent> {
        if (!Prefs.isJackettEnabled()) {
            return emptyList()
        }
        if (request.type == "tv") {
            return findTV(request)
        } else {
            return findMov(request)
        }
    }

    /**
     * Free-text search uses type "all", so parseJsonResponse keeps results of any category and no
     * FilterTorrent pass runs.
     */
    override suspend fun find(request: String): List<Torrent> {
        if (!Prefs.isJackettEnabled()) {
            return emptyList()
        }
        val host = getHost()
        val key = getKey()
        return parse(host, key, request, "all")
    }

    //********************************************************************//
    //**************************** SEARCH TV *****************************//
    //********************************************************************//

    private suspend fun findTV(request: Request): MutableList<TorrentJackett> {
        val host = getHost()
        val key = getKey()
        // The original title is blanked when it equals the local name, so the combined query never
        // repeats the same title twice.
        val orig = if (request.name == request.orig_name)
            ""
        else
            request.orig_name

        var torrents = mutableListOf<TorrentJackett>()

        if (orig.isNotEmpty())
            torrents.addAll(parseAndFilter(host, key, "${request.name} $orig", request.type, request))
        // The bare-name query is a fallback that runs only when the combined "name orig" query
        // found nothing or was never sent.
        if (torrents.isEmpty()) {
            delay(QUERY_DELAY.milliseconds)
            torrents.addAll(parseAndFilter(host, key, request.name, request.type, request))
        }

        return torrents
    }

    //********************************************************************//
    //************************* SEARCH MOVIES ****************************//
    //********************************************************************//

    private suspend fun findMov(request: Request): MutableList<TorrentJackett> {
        val host = getHost()
        val key = getKey()
        val orig = if (request.name == request.orig_name)
            ""
        else
            request.orig_name
        val year = request.year

        var torrents = mutableListOf<TorrentJackett>()

        // Queries are tried from most to least specific until one returns results. With name "A",
        // orig "B" and year 2010 the order is "A B 2010", "A B", "A 2010", "A". The first step
        // needs a non-empty orig and a year above zero.
        if (orig.isNotEmpty() && year > 0)
            torrents.addAll(
                parseAndFilter(
                    host,
                    key,
                    "${request.name} $orig $year",
                    request.type, request
                )
            )
        if (torrents.isEmpty() && orig.isNotEmpty()) {
            delay(QUERY_DELAY.milliseconds)
            torrents.addAll(parseAndFilter(host, key, "${request.name} $orig", request.type, request))
        }
        val query = "${request.name} ${request.year}".trim()
        if (torrents.isEmpty()) {
            delay(QUERY_DELAY.milliseconds)
            torrents.addAll(parseAndFilter(host, key, query, request.type, request))
        }
        // The last try is skipped when the query string already equals the bare name.
        if (torrents.isEmpty() && request.name != query) {
            delay(QUERY_DELAY.milliseconds)
            torrents.addAll(parseAndFilter(host, key, request.name, request.type, request))
        }

        // Whatever query produced them, only torrents with at least one category in 2000..2080 are
        // returned.
        return torrents.filter { t -> t.categories.any { cat -> cat in MOVIE_CATEGORIES } }.toMutableList()
    }

    private suspend fun parseAndFilter(
        host: String,
        key: String,
        query: String,
        type: String,
        request: Request? = null,
    ): List<TorrentJackett> {
        // The list passes through FilterTorrent with the request, then drops entries without a
        // magnet, then keeps only categories matching "tv" or "movie". Any other type passes the
        // category step untouched.
        val list = parse(host, key, query, type)
        val filtered = FilterTorrent.filterList(list, request)
            .filter { t -> t.magnet.isNotEmpty() }
            // Keep only torrents whose categories match the requested type
            .filter { t ->
                when (type) {
                    "tv" -> (t as TorrentJackett).categories.any { cat -> cat in TV_CATEGORIES }
                    "movie" -> (t as TorrentJackett).categories.any { cat -> cat in MOVIE_CATEGORIES }
                    else -> true
                }
            }
        // parse creates only TorrentJackett objects, and the casts here assume filterList hands
        // back those same objects.
        @Suppress("UNCHECKED_CAST")
        return filtered as List<TorrentJackett>
    }

    private fun getHost(): String {
        return Prefs.getJackettHost()
    }

    private fun getKey(): String {
        return Prefs.getJackettKey()
    }

    //********************************************************************//
    //******************************* PARSE *******************************//
    //********************************************************************//

    private suspend fun parse(host: String, api: String, query: String, type: String): MutableList<TorrentJackett> {
        // A blank host yields an empty list without any network call.
        if (host.isBlank()) return mutableListOf<TorrentJackett>()

        // The query is URL-encoded as UTF-8 before it is placed into both URLs.
        val q = withContext(Dispatchers.IO) { URLEncoder.encode(query, "UTF-8") }
        val urls = mutableListOf(
            // 1. Сначала только активные (healthy) индексеры
            "$host/api/v2.0/indexers/status:healthy/results?apikey=$api&query=$q",
            // 2. Если ничего не вышло, то по всем скопом
            "$host/api/v2.0/indexers/all/results?apikey=$api&query=$q"
        )

        var res: String? = null
        var lastErr: Exception? = null

        // The first non-empty page wins. An empty page, produced by a 429 reply or a too-short
        // body, moves on to the next URL. A thrown error is remembered, and if its message
        // mentions 429 the loop stops at once, skipping the delay.
        for (i in urls.indices) {
            try {
                val page = getPage(urls[i], host)
                if (page.isNotEmpty()) {
                    res = page
                    break
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: RKNException) {
                // Пробрасываем дальше
                throw e
            } catch (e: Exception) {
                lastErr = e
                Utils.debugLog(TAG, "parse $host error: ${e.message}")
                // При 429 (слишком много запросов) дальше не пробуем
                if (lastErr?.message?.contains("429") == true) break
            }
            if (i < urls.size - 1) {
                // Щадим сетку сервера
                delay(QUERY_DELAY.milliseconds)
            }
        }

        // If any page arrived, it is parsed, and a JSON failure is logged and becomes an empty
        // list. With no page but a recorded error, the last error is rethrown. For example, if the
        // healthy URL throws and the all-indexers URL returns empty, parse throws. If both URLs
        // return empty pages, the result is an empty list.
        return if (res != null) {
            try {
                parseJsonResponse(res, type)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Utils.debugLog(TAG, "parse JSON error: ${e.message}")
                mutableListOf()
            }
        } else if (lastErr != null) {
            // Все попытки неудачны - пробрасываем последнюю ошибку
            throw lastErr
        } else {
            mutableListOf()
        }
    }

    private fun parseJsonResponse(json: String, type: String): MutableList<TorrentJackett> {
        // An unparseable or empty body yields an empty list.
        val resJack = Utils.getJson(json, JackettTorrent::class.java)
            ?: return mutableListOf<TorrentJackett>()

        val list = mutableListOf<TorrentJackett>()

        resJack.results?.forEach { res ->
            var categories = res.category ?: mutableListOf<Int>()

            // Если у трекера есть стандартные категории (например, 5000), берем их
            // Если же категории пустые, даем широкий дефолт только для конкретных разделов
            if (categories.isEmpty()) {
                // An empty category list becomes [5000] for "tv" or [2000] for "movie". These fall
                // inside the ranges checked below and later in parseAndFilter and findMov, so
                // uncategorized results survive. For "all" the list stays empty.
                when (type) {
                    "tv" -> categories = mutableListOf(5000)
                    "movie" -> categories = mutableListOf(2000)
                    // "all" и неизвестные - не трогаем
                    else -> {}
                }
            }

            // СТРОГИЙ ФИЛЬТР (отсекаем мусор)
            val isValid = when (type) {
                "tv" -> categories.any { it in TV_CATEGORIES }
                "movie" -> categories.any { it in MOVIE_CATEGORIES }
                "all" -> true
                else -> true
            }
            // Results whose categories miss the range for the requested type are skipped here,
            // before any other field is read.
            if (!isValid) return@forEach

            // A result needs at least one of magnetUri, link or infoHash to become a torrent.
            if (res.magnetUri == null && res.link == null && res.infoHash == null) return@forEach

            // Runs of whitespace, including newlines and tabs, collapse to single spaces so titles
            // stay on one line.
            val name = res.title.replace(Regex("\\s+"), " ").trim()

            val torrent = TorrentJackett()
            torrent.name = name
            torrent.date = formatAnyDate(res.publishDate)

            // The magnet source is chosen by preference: magnetUri first, then link, then
            // infoHash.
            val magnet = res.magnetUri ?: res.link ?: res.infoHash
            torrent.parseMagnet(magnet ?: "")

            torrent.size = ByteFmt.byteFmt(App.context, res.size)
            // Seeders go into upload and peers into download, both as text.
            torrent.upload = "${res.seeders}"
            torrent.download = "${res.peers}"
            torrent.source = "Jackett [${res.tracker}]"
            // Categories are kept on the torrent because parseAndFilter and findMov filter on them
            // again.
            torrent.categories = categories

            torrent.quality = TorrentQuality.parse(torrent.name)
            torrent.voice = TorrentVoice.parse(torrent.name)

            list.add(torrent)
        }
        return list
    }

    override suspend fun getPage(link: String, referer: String): String {
        // runInterruptible moves the blocking Jsoup call off the caller and lets coroutine
        // cancellation interrupt it. A null from Cache is turned into an empty string.
        return runInterruptible {
            try {
                // Pages are cached for 3 hours.
                Cache.get(link, Cache.TorrentTimeCache) {
                    // Таймаут: 30 с для jac.red, 60 с для остальных
                    val timeout = if (link.contains("jac.red", true)) 30000 else jackTimeout.toInt()

                    // Redirects are not followed, so a 3xx reply can be inspected below.
                    val connection = Jsoup.connect(link).followRedirects(false).ignoreContentType(true).timeout(timeout)

                    // На устройствах с проблемным TCP заголовки не добавляем
                    if (!Utils.isBrokenTCL()) {
                        connection.header(
                            "User-Agent",
                            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/106.0.0.0 Safari/537.36"
                        )
                        connection.header("Connection", "close")
                    }

                    if (referer.isNotEmpty()) connection.referrer(referer)

                    val res = connection.execute()
                    // Ключ API в лог не пишем
                    val logLink = link.replace(Regex("apikey=[^&]*"), "apikey=***")
                    Utils.debugLog(TAG, "query ${logLink}")
                    val code = res.statusCode()

                    // 429: слишком много запросов
                    if (code == 429) {
                        Utils.debugLog(TAG, "getPage Rate Limited (429) for $logLink")
                        return@get ""
                    }

                    // A redirect whose Location host differs from the requested host, ignoring
                    // case, raises RKNException. A missing Location compares the host with itself
                    // and never throws. A same-host redirect is not followed; its body is checked
                    // like any other reply.
                    if (code in 300..308) {
                        val reqHost = Uri.parse(link).host
                        val resHost = res.header("Location")?.let { Uri.parse(it).host }
                            ?: reqHost
                        Utils.debugLog(TAG, "getPage CODE: $code, REQ HOST: $resHost, ORIG: $reqHost")

                        if (!resHost.equals(reqHost, true)) {
                            throw RKNException(res.url().host)
                        }
                    }

                    val body = res.body() ?: ""
                    // Bodies shorter than 256 characters count as empty, which makes parse try the
                    // next URL.
                    if (body.length < 256) {
                        return@get "" // Отбрасываем слишком короткие ответы
                    }
                    body
                } ?: ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Utils.debugLog(TAG, "getPage error: ${e.message}")
                // Other errors are logged and rethrown, and parse records them as lastErr.
                throw e // Пробрасываем в parse()
            }
        }
    }

    /**
     * Three input patterns are tried in order, and the first that parses is printed as dd.MM.yyyy.
     * If none parses, a fixed placeholder string is returned.
     */
    fun formatAnyDate(dateString: String): String {
        val formats =
            listOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")

        for (format in formats) {
            try {
                val inputFormat = SimpleDateFormat(format, Locale.getDefault())
                inputFormat.timeZone = TimeZone.getTimeZone("UTC")

                // The most specific pattern must come first, because parse(String) accepts a
                // matching prefix. "yyyy-MM-dd" would also match a full timestamp and drop the
                // time.
                // S counts milliseconds, so a longer fraction is cut to its first three digits.
                val date = inputFormat.parse(dateString.replace(Regex("(\\.\\d{3})\\d+"), "$1")) ?: continue

                // The output pattern has no explicit locale or time zone, so the defaults of the
                // device apply.
                val outputFormat = SimpleDateFormat("dd.MM.yyyy")
                return outputFormat.format(date)
            } catch (e: Exception) {
                // Тихо пробуем следующий формат
                continue
            }
        }

        // Если ни один формат не подошел, возвращаем дату по умолчанию
        return "01.01.1900"
    }

    /**
     * This is a plain blocking call, not a suspend function. It reads api_key from the server's
     * config JSON. A blank host, a failed request or a JSON without the key all give an empty
     * string, and errors are only logged.
     */
    fun getApiKey(): String {
        val host = Prefs.getJackettHost()

        if (host.isBlank()) {
            return ""
        }

        try {
            val url = "$host/api/v2.0/server/config"
            val json = Jsoup.connect(url)
                .ignoreContentType(true)
                .timeout(15000)
                .execute()
                .body()

            val cfg = Utils.getJson(json, JackettConfig::class.java)
            return cfg?.api_key ?: ""
        } catch (e: Exception) {
            Utils.debugLog(TAG, "getApiKey error $e")
        }

        return ""
    }

    /**
     * Each read of this property runs getApiKey and so performs a network request. The JvmName
     * keeps the getter from clashing with the getApiKey() method on the JVM.
     */
    val apiKey: String
        @JvmName("apiKeyProperty") get() = getApiKey()

}
