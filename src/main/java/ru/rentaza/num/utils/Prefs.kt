/*
 * Wraps the app's default SharedPreferences in a single object so the rest of the app reads and
 * writes settings through typed getters and setters instead of raw keys. Every accessor reaches
 * the store through getAppPrefs, and the object keeps no values of its own, so each call reads the
 * store again. Structured values such as the menu order, search history and remembered torrents
 * are turned into JSON strings with Gson, while countries, genres, qualities and viewed ids are
 * kept as string sets. The property-style accessors near the end only forward to the functions,
 * and a few Context extensions handle search history.
 */
package ru.rentaza.num.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import java.nio.charset.Charset
import ru.rentaza.num.activity.collections.DefMenuOrder
import ru.rentaza.num.activity.collections.MenuOrder
import ru.rentaza.num.activity.collections.search.SearchHistory
import ru.rentaza.num.app.App
import ru.rentaza.num.retrackers.Torrent
import ru.rentaza.num.tmdb.model.entity.Entity

object Prefs {
    /**
     * App.context must be usable before the first call, since every other member of this object
     * reaches the store through this function.
     */
    fun getAppPrefs(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(App.context)
    }

    // ======================= AI Settings =======================

    fun getGoogleAIKey(): String {
        // Gives an empty string both when the key is missing and when getString returns null, so
        // callers never receive null.
        return getAppPrefs().getString("google_ai_key", "") ?: ""
    }

    fun getGoogleAIModel(): String {
        // The default model name is used only when the key is missing; if getString returns null,
        // the Elvis branch gives an empty string instead.
        return getAppPrefs().getString("google_ai_model", "gemini-flash-latest") ?: ""
    }

    // ======================= App Settings =======================

    fun getAppLocaleOverride(): String {
        return getAppPrefs().getString("app_locale", "") ?: ""
    }

    fun getAppTheme(): String {
        return getAppPrefs().getString("app_theme", "num") ?: "num"
    }

    // ======================= Menu Order =======================

    fun getMenuOrder(): MenuOrder {
        // A missing key passes the empty default on to Utils.getJson.
        val st = getAppPrefs().getString("menu_order", "")
        // When Utils.getJson returns null, a DefMenuOrder is built, so callers always get a
        // non-null order.
        return Utils.getJson(st, MenuOrder::class.java) ?: DefMenuOrder()
    }

    fun setMenuOrder(order: MenuOrder) {
        // The whole order is stored as one Gson string so that getMenuOrder can rebuild it through
        // Utils.getJson.
        val st = Gson().toJson(order)
        getAppPrefs().edit {
            putString("menu_order", st)
        }
    }

    // ======================= TMDB Settings =======================

    fun isTMDBSource(): Boolean {
        // The source choice is stored as a string, as a list preference writes it; only "1"
        // selects this source, and a missing key reads as "0".
        return getAppPrefs().getString("data_source", "0") == "1"
    }

    /**
     * Builds an HTTP Basic Authorization header value from the stored credentials string, which
     * the Basic scheme expects in user:password form.
     */
    fun getAuthTS(): String {
        val auth = getAppPrefs().getString("torrserver_auth", "") ?: ""
        if (auth.isNotEmpty()) {
            // NO_WRAP keeps the encoded text on one line, as a header value needs; for example, a
            // stored "a:b" becomes "Basic YTpi".
            val encodedBytes = Base64.encode(auth.toByteArray(), Base64.NO_WRAP)
            return "Basic " + String(encodedBytes, Charset.defaultCharset())
        }
        return ""
    }

    fun isTSParserEnable(): Boolean {
        return getAppPrefs().getBoolean("torrserver_parser_enable", false)
    }

    fun getTSLink(): String {
        // A missing key gives the local default address.
        var link = getAppPrefs().getString("torrserver_parser_link", "http://127.0.0.1:8090") ?: "http://127.0.0.1:8090"
        if (link.isNotBlank()) {
            if (!link.startsWith("http"))
                link = "http://$link"
            link = link.trimEnd(*charArrayOf())
        } else
            link = "http://127.0.0.1:8090"
        // The result goes through Utils.removeFullControlChar and then a final trim, so
        // surrounding whitespace never reaches the URL.
        return Utils.removeFullControlChar(link).trim()
    }

    fun isNUMParserEnable(): Boolean {
        return getAppPrefs().getBoolean("num_parser_enable", false)
    }

    /**
     * Uses the same normalisation as getTSLink, except that a blank value has no fallback address
     * and stays blank after trimming.
     */
    fun getDataSourceLink(): String {
        var link = getAppPrefs().getString("data_source_link", "") ?: ""
        if (link.isNotBlank()) {
            if (!link.startsWith("http"))
                link = "http://$link"
            link = link.trimEnd(*charArrayOf())
        }
        return Utils.removeFullControlChar(link).trim()
    }

    // ======================= License Settings =======================

    fun acceptLicense(): Boolean {
        // Stays false until setAcceptedLicense has run.
        return getAppPrefs().getBoolean("accept_license", false)
    }

    /**
     * Only ever sets the flag to true; nothing in this object clears it again.
     */
    fun setAcceptedLicense() {
        getAppPrefs().edit {
            putBoolean("accept_license", true)
        }
    }

    // ======================= Torrent Filter Settings =======================

    fun getTorrentsQuality(): List<String> {
        // String sets have no order, so the values are sorted to give callers a stable list; a
        // missing key gives an empty list.
        return getAppPrefs().getStringSet("torrents_filter_quality", setOf())?.sorted() ?: listOf()
    }

    fun setTorrentsQuality(lst: List<String>) {
        getAppPrefs().edit {
            // Duplicates in the list collapse when it is stored as a set, and its order is lost
            // until the getter sorts again.
            putStringSet("torrents_filter_quality", lst.toSet())
        }
    }

    fun simpleTorrents(): Boolean {
        return getAppPrefs().getBoolean("simple_torrents", false)
    }

    fun getRowCount(): Int {
        // The count is stored as a string; toIntOrNull turns a non-numeric value into the fallback
        // 1 instead of throwing.
        return getAppPrefs().getString("row_count", "1")?.toIntOrNull() ?: 1
    }

    fun exitByLongClick(): Boolean {
        return getAppPrefs().getBoolean("exit_by_long_click", true)
    }

    // ======================= Search History =======================

    const val SEARCH_HISTORY_PREF = "search_history"

    /**
     * Decodes the stored JSON, sorts entries newest first by timestamp and keeps only the query
     * text; storage goes through getAppPrefs, not through the Context receiver.
     */
    val Context.searchHistory: List<String>
        get() = parseSearchHistory(getAppPrefs().getString(SEARCH_HISTORY_PREF, "[]"))
            .sortedByDescending { it.timestamp }
            .map { it.srch }

    fun Context.addSearchHistory(value: String) {
        // The "[]" default makes a missing key decode to an empty list.
        val searchHistory = parseSearchHistory(getAppPrefs().getString(SEARCH_HISTORY_PREF, "[]")).toMutableList()
        // Any earlier entry with the same text is dropped before the new one is added, so adding
        // the same query twice leaves one entry, stamped with the later time.
        searchHistory.removeAll { it.srch == value }
        // The current time makes this entry sort first in searchHistory.
        searchHistory.add(SearchHistory(srch = value, timestamp = System.currentTimeMillis()))
        saveSearchHistory(searchHistory)
    }

    /**
     * Removes every entry whose text matches; when none match, the unchanged list is still written
     * back.
     */
    fun Context.remSearchHistory(value: String) {
        val searchHistory = parseSearchHistory(getAppPrefs().getString(SEARCH_HISTORY_PREF, "[]")).toMutableList()
        searchHistory.removeAll { it.srch == value }
        saveSearchHistory(searchHistory)
    }

    fun Context.clearSearchHistory() {
        saveSearchHistory(listOf())
    }

    /**
     * Without the JvmName, this and the extension members would compile to JVM methods with the
     * same name and a leading Context parameter, and the signatures would clash; the same holds
     * for the two functions below.
     */
    @JvmName("getSearchHistoryOf")
    fun getSearchHistory(context: Context): List<String> = context.searchHistory

    @JvmName("remSearchHistoryOf")
    fun remSearchHistory(context: Context, value: String) = context.remSearchHistory(value)

    /**
     * The default lets Kotlin callers omit the context; Java callers must pass it, because no
     * overloads are generated.
     */
    @JvmName("clearSearchHistoryOf")
    fun clearSearchHistory(context: Context = App.context) = context.clearSearchHistory()

    /**
     * Any exception from malformed JSON is caught and gives an empty list, and a null result from
     * Gson also becomes empty, so callers always get a list.
     */
    private fun parseSearchHistory(json: String?): List<SearchHistory> {
        return try {
            Gson().fromJson(json, Array<SearchHistory>::class.java)?.toList() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Rewrites the whole list in one apply; the Context receiver is not used for storage.
     */
    private fun Context.saveSearchHistory(history: List<SearchHistory>) {
        val json = Gson().toJson(history)
        getAppPrefs().edit { putString(SEARCH_HISTORY_PREF, json) }
    }

    // ======================= Content Filter Settings =======================

    fun getFilterCountries(): List<String> {
        // Sorted for a stable order, like getTorrentsQuality.
        return getAppPrefs().getStringSet("filter_countries", setOf())?.sorted() ?: listOf()
    }

    fun setFilterCountries(list: List<String>) {
        getAppPrefs().edit {
            putStringSet("filter_countries", list.toSet())
        }
    }

    /**
     * SharedPreferences has no double type, so the rate is kept as a Float; precision is lost on
     * save, e.g. 7.3 reads back as 7.300000190734863.
     */
    fun getFilterRate(): Double {
        return getAppPrefs().getFloat("filter_rate", 0f).toDouble()
    }

    fun setFilterRate(v: Double) {
        getAppPrefs().edit {
            putFloat("filter_rate", v.toFloat())
        }
    }

    fun getFilterGenres(): List<Int> {
        // Genre ids are stored as strings because only string sets are supported, and each one is
        // parsed back with toInt.
        return getAppPrefs().getStringSet("filter_genres", setOf())!!.map { i -> i.toInt() }.toList()
    }

    fun setFilterGenres(list: List<Int>) {
        getAppPrefs().edit {
            // Duplicate ids collapse into one set entry.
            putStringSet("filter_genres", list.map { i -> i.toString() }.toSet())
        }
    }

    fun getFilterProvider(): Int {
        return getAppPrefs().getInt("filter_provider", 0)
    }

    fun setFilterProvider(v: Int) {
        getAppPrefs().edit {
            putInt("filter_provider", v)
        }
    }

    /**
     * The result is true whenever getFilterProvider is above zero, and every clause requires that,
     * so with provider 0 it is false no matter what genres, rate or countries are stored.
     */
    fun isFilterSet(): Boolean {
        return getFilterProvider() > 0 ||
                getFilterProvider() > 0 && getFilterGenres().isNotEmpty() ||
                getFilterProvider() > 0 && getFilterRate() > 0.0 ||
                getFilterProvider() > 0 && getFilterCountries().isNotEmpty()
    }

    // ======================= Interface Settings =======================

    fun enableBackdrop(): Boolean {
        return getAppPrefs().getBoolean("enable_backdrop", false)
    }

    fun useWatchNext(): Boolean {
        return getAppPrefs().getBoolean("use_watchnext", false)
    }

    fun isWidePrefs(): Boolean {
        return getAppPrefs().getBoolean("enable_wide_poster", false)
    }

    fun getAutoStartTorrent(): Int {
        // The value is parsed from a list-preference string; a missing key reads as "0" and gives
        // 0.
        return getAppPrefs().getString("autostart_torrents", "0")?.toInt() ?: 0
    }

    fun isShowOnStartTorrent(): Boolean {
        return getAppPrefs().getBoolean("on_start_torrent", false)
    }

    fun searchLowQualityTorrents(): Boolean {
        return getAppPrefs().getBoolean("enable_search_low_quality", false)
    }

    fun searchDVTorrents(): Boolean {
        return getAppPrefs().getBoolean("enable_search_dv", true)
    }

    fun searchAudioTorrents(): Boolean {
        return getAppPrefs().getBoolean("enable_search_audio", true)
    }

    /**
     * Compares a version constant with the one saved on the previous call and saves the new one.
     * It returns true once after each change of the constant and false after that. Because of this
     * side effect, a second call in the same session already returns false.
     */
    fun firstRun(): Boolean {
        val version = "1.0.154"
        val oldVersion = getAppPrefs().getString("last_run_version", "") ?: ""
        val firstRun = version != oldVersion
        if (firstRun) {
            getAppPrefs().edit {
                putString("last_run_version", version)
            }
        }
        return firstRun
    }

    // ======================= Last Torrent Settings =======================

    fun setLastTorrent(ent: Entity, torr: Torrent) {
        try {
            // Entities with a null media_type are skipped silently.
            val mediaType = ent.media_type ?: return
            if (mediaType == "movie" || mediaType == "") {
                // The key joins the media type and the id; for example, a movie with id 42 uses
                // last_torrent_movie_42.
                val key = "last_torrent_${mediaType}_${ent.id}"
                val tsKey = key + ""
                // The torrent is stored as Gson JSON, which getLastTorrent decodes back into a
                // Torrent.
                val lt = Gson().toJson(torr)
                val prefs = getAppPrefs()
                prefs.edit {
                    putString(key, lt)
                    putLong(tsKey, System.currentTimeMillis())
                }
                cleanupOldLastTorrents()
            }
        } catch (e: Exception) {
            // Failures are only printed; if Gson throws during toJson, no edit has started yet, so
            // stored state stays as it was.
            e.printStackTrace()
        }
    }

    private fun cleanupOldLastTorrents() {
        val keys = getAppPrefs().all.keys
            .filter { it.startsWith("last_torrent_") && !it.endsWith("") }

        if (keys.size > 1000) {
            val sortedKeys = keys.sortedBy { getAppPrefs().getLong(it + "", 0L) }
            val keysToDelete = sortedKeys.take(keys.size - 1000)

            // All removals are collected on one editor and written with a single apply.
            val editor = getAppPrefs().edit()
            keysToDelete.forEach {
                editor.remove(it)
                editor.remove(it + "")
            }
            editor.apply()
        }
    }

    /**
     * Builds the same key format that setLastTorrent writes; a missing key returns null.
     */
    fun getLastTorrent(ent: Entity): Torrent? {
        try {
            val mediaType = ent.media_type ?: return null
            if (mediaType == "movie" || mediaType == "") {
                val key = "last_torrent_${mediaType}_${ent.id}"
                val st = getAppPrefs().getString(key, null) ?: return null
                // Any exception, whether from reading the key or from Gson parsing, falls through
                // to the null return below.
                return Gson().fromJson(st, Torrent::class.java)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    // ======================= Viewed Movies =======================

    fun getViewedType(): String {
        // The hide mode is kept as a list-preference string, with "0" when the key is missing.
        return getAppPrefs().getString("viewed_hide", "0") ?: "0"
    }

    fun getViewedMovies(): List<Pair<String, Long>> {
        val viewed = getAppPrefs().getStringSet("viewed_movies", emptySet()) ?: emptySet()
        // Pairs each stored id with the timestamp under its own key, e.g. id "42" reads
        // "42_viewed_movies_timestamp"; an id with no timestamp gets 0L.
        return viewed.map { mid -> Pair(mid, getAppPrefs().getLong(mid + "_viewed_movies_timestamp", 0L)) }
    }

    fun setViewedMovie(ent: Entity) {
        // The set is copied before changes because a set returned by getStringSet must not be
        // modified in place.
        val viewedSet = getAppPrefs().getStringSet("viewed_movies", emptySet())?.toMutableSet() ?: mutableSetOf()
        viewedSet.add(ent.id.toString())

        // The set and the timestamp are chained on the same editor, so both go into one apply.
        getAppPrefs().edit {
            putStringSet("viewed_movies", viewedSet)
                .putLong(ent.id.toString() + "_viewed_movies_timestamp", System.currentTimeMillis())
        }
    }
    
    /**
     * Removes the timestamp key of the given id; clearExpiredViewedMovie calls it for each expired
     * entry.
     */
    private fun remViewedMovie(id: String) {
        val viewedSet = getAppPrefs().getStringSet("viewed_movies", emptySet())?.toMutableSet() ?: mutableSetOf()
        viewedSet.add(id)

        getAppPrefs().edit {
            putStringSet("viewed_movies", viewedSet)
                .remove(id + "_viewed_movies_timestamp")
        }
    }

    fun clearExpiredViewedMovie() {
        val viewed = getViewedMovies()
            .filter {
                // An entry expires 24 hours (86,400,000 ms) after its stamp; for example, a movie
                // stamped at time T is dropped by any call after T plus 24h, and an id with no
                // timestamp always counts as expired.
                if (it.second + 24 * 60 * 60 * 1000 < System.currentTimeMillis()) {
                    remViewedMovie(it.first)
                    false
                } else
                    true
            }
        // This final write replaces the whole set with the surviving ids, whatever the calls made
        // inside the filter left in it.
        getAppPrefs().edit {
            putStringSet("viewed_movies", viewed.map { it.first }.toSet())
        }

    }

    fun clearAllViewedMovies() {
        getAppPrefs().all.keys.forEach {
            // Each matching key is removed in its own edit.
            if (it.contains("_tstamp")) {
                getAppPrefs().edit { remove(it) }
            }
        }
        // Emptying the set makes getViewedMovies return an empty list.
        getAppPrefs().edit {
            putStringSet("viewed_movies", emptySet())
        }
    }

    // ======================= Jackett Settings =======================

    fun getJackettHost(): String {
        val def = "http://jac.red"
        // A missing key or a null from getString gives the built-in default host.
        var link = getAppPrefs().getString("jackett_host", def) ?: def
        // Uses the same normalisation as getTSLink; a blank stored value also falls back to the
        // default.
        if (link.isNotBlank()) {
            if (!link.startsWith("http"))
                link = "http://$link"
            link = link.trimEnd(*charArrayOf())
        } else
            link = def
        return Utils.removeFullControlChar(link).trim()
    }

    fun getJackettKey(): String {
        // Whitespace around the stored key is trimmed; a missing key gives the built-in default.
        return getAppPrefs().getString("jackett_key", "1")?.trim() ?: "1"
    }

    fun setJackettKey(key: String) {
        getAppPrefs().edit {
            putString("jackett_key", key)
        }
    }

    fun isJackettEnabled(): Boolean {
        // Defaults to enabled, while the other tracker switches below default to disabled.
        return getAppPrefs().getBoolean("jackett_enable", true)
    }

    // ======================= External Trackers =======================

    fun getRutorHost(): String {
        // No fallback host: a blank value stays blank after the same normalisation as
        // getDataSourceLink.
        var link = getAppPrefs().getString("rutor_host", "") ?: ""
        if (link.isNotBlank()) {
            if (!link.startsWith("http"))
                link = "http://$link"
            link = link.trimEnd(*charArrayOf())
        }
        return Utils.removeFullControlChar(link).trim()
    }

    fun isRutorEnabled(): Boolean {
        return getAppPrefs().getBoolean("rutor_enable", false)
    }

    fun isTPBEnabled(): Boolean {
        return getAppPrefs().getBoolean("tpb_enable", false)
    }

    fun isMegapeerEnabled(): Boolean {
        return getAppPrefs().getBoolean("megapeer_enable", false)
    }

    fun getMegapeerHost(): String {
        // Uses the same normalisation and has no fallback host, like getRutorHost.
        var link = getAppPrefs().getString("megapeer_host", "") ?: ""
        if (link.isNotBlank()) {
            if (!link.startsWith("http"))
                link = "http://$link"
            link = link.trimEnd(*charArrayOf())
        }
        return Utils.removeFullControlChar(link).trim()
    }

    // ======================= UI Settings =======================

    fun isFlatCoversPrefs(): Boolean {
        return getAppPrefs().getBoolean("flat_covers", false)
    }

    fun isNoDimCardsPrefs(): Boolean {
        return getAppPrefs().getBoolean("no_dim_cards", false)
    }

    fun isNoBgPrefs(): Boolean {
        return getAppPrefs().getBoolean("no_bg_change", false)
    }

    fun isNoBlurPrefs(): Boolean {
        return getAppPrefs().getBoolean("no_blur", false)
    }

    fun isFullScreenPrefs(): Boolean {
        return getAppPrefs().getBoolean("full_screen", false)
    }

    fun isRatingsShown(): Boolean {
        return getAppPrefs().getBoolean("show_ratings", true)
    }

    fun isCertsShown(): Boolean {
        return getAppPrefs().getBoolean("show_certs", true)
    }

    fun isSearchShown(): Boolean {
        return getAppPrefs().getBoolean("show_search", true)
    }

    fun inlineCollection(): Boolean {
        // Stored as a string; a value that cannot be parsed counts as 0.
        val col = getAppPrefs().getString("collections_cat", "0")
            ?.toIntOrNull() ?: 0
        // Any non-zero category turns on inline collections, but only when Utils.rUI() also
        // returns true.
        return col != 0 && Utils.rUI()
    }

    // ======================= Torrent Display Settings =======================

    fun showUniqTorrs(): Boolean {
        return getAppPrefs().getBoolean("unique_torrents", true)
    }

    // ======================= Network Settings =======================

    fun useQuad9DoH(): Boolean {
        // tmdb_access is one setting shared by this function and useProxy: 1 selects DoH, 2
        // selects the proxy, and any other or unparsable value selects neither.
        val type = getAppPrefs().getString("tmdb_access", "0")
            ?.toIntOrNull() ?: 0
        return type == 1
    }

    fun useProxy(): Boolean {
        val type = getAppPrefs().getString("tmdb_access", "0")
            ?.toIntOrNull() ?: 0
        return type == 2
    }

    fun useIPv6(): Boolean {
        return getAppPrefs().getBoolean("use_ipv6", false)
    }

    fun getNetworkMode(): String {
        // Both checks read the same setting, so at most one of them can be true; any value other
        // than 1 or 2 gives "custom".
        return when {
            useProxy() -> "proxy"
            useQuad9DoH() -> ""
            else -> "custom"
        }
    }
    
    fun getNumTMDBApiHost(): Int {
        val num = -1
        return getAppPrefs().getString("", num.toString())?.toInt() ?: num
    }
    
    fun setNumTMDBApiHost(num: Int) {
        // commit = true writes synchronously, so the new number is on disk before this returns,
        // unlike the apply-based edits elsewhere.
        getAppPrefs().edit(commit = true) {
            putString("" , num.toString())
        }
    }
    
    fun getNumTMDBImgHost(): Int {
        val num = -1
        return getAppPrefs().getString("", num.toString())?.toInt() ?: num
    }
    
    fun setNumTMDBImgHost(num: Int) {
        // Written synchronously, like setNumTMDBApiHost.
        getAppPrefs().edit(commit = true) {
            putString("" , num.toString())
        }
    }

    // ======================= Property-style access =======================
    // Callers read these values as properties; each reads or writes through the function above.

    val appPrefs: SharedPreferences @JvmName("appPrefsProperty") get() = getAppPrefs()
    /**
     * Each getter needs a JvmName because, for example, googleAIKey would otherwise compile to
     * getGoogleAIKey() and clash with the function of that name.
     */
    val googleAIKey: String @JvmName("googleAIKeyProperty") get() = getGoogleAIKey()
    val googleAIModel: String @JvmName("googleAIModelProperty") get() = getGoogleAIModel()
    val appLocaleOverride: String @JvmName("appLocaleOverrideProperty") get() = getAppLocaleOverride()
    val appTheme: String @JvmName("appThemeProperty") get() = getAppTheme()
    var menuOrder: MenuOrder
        /**
         * The getter and setter can share one JVM name because the setter takes a parameter, so
         * the two signatures still differ.
         */
        @JvmName("menuOrderProperty") get() = getMenuOrder()
        @JvmName("menuOrderProperty") set(value) = setMenuOrder(value)
    /**
     * Without the JvmName, a Boolean property named isTMDBSource would compile to a getter with
     * the same name as the isTMDBSource() function.
     */
    val isTMDBSource: Boolean @JvmName("isTMDBSourceProperty") get() = isTMDBSource()
    val isTSParserEnable: Boolean @JvmName("isTSParserEnableProperty") get() = isTSParserEnable()
    val isNUMParserEnable: Boolean @JvmName("isNUMParserEnableProperty") get() = isNUMParserEnable()
    val dataSourceLink: String @JvmName("dataSourceLinkProperty") get() = getDataSourceLink()
    var torrentsQuality: List<String>
        @JvmName("torrentsQualityProperty") get() = getTorrentsQuality()
        @JvmName("torrentsQualityProperty") set(value) = setTorrentsQuality(value)
    val rowCount: Int @JvmName("rowCountProperty") get() = getRowCount()
    var filterCountries: List<String>
        @JvmName("filterCountriesProperty") get() = getFilterCountries()
        @JvmName("filterCountriesProperty") set(value) = setFilterCountries(value)
    var filterRate: Double
        @JvmName("filterRateProperty") get() = getFilterRate()
        @JvmName("filterRateProperty") set(value) = setFilterRate(value)
    var filterGenres: List<Int>
        @JvmName("filterGenresProperty") get() = getFilterGenres()
        @JvmName("filterGenresProperty") set(value) = setFilterGenres(value)
    var filterProvider: Int
        @JvmName("filterProviderProperty") get() = getFilterProvider()
        @JvmName("filterProviderProperty") set(value) = setFilterProvider(value)
    val isFilterSet: Boolean @JvmName("isFilterSetProperty") get() = isFilterSet()
    val autoStartTorrent: Int @JvmName("autoStartTorrentProperty") get() = getAutoStartTorrent()
    val isShowOnStartTorrent: Boolean @JvmName("isShowOnStartTorrentProperty") get() = isShowOnStartTorrent()
    val viewedType: String @JvmName("viewedTypeProperty") get() = getViewedType()
    val viewedMovies: List<Pair<String, Long>> @JvmName("viewedMoviesProperty") get() = getViewedMovies()
    val jackettHost: String @JvmName("jackettHostProperty") get() = getJackettHost()
    var jackettKey: String
        @JvmName("jackettKeyProperty") get() = getJackettKey()
        @JvmName("jackettKeyProperty") set(value) = setJackettKey(value)
    val isJackettEnabled: Boolean @JvmName("isJackettEnabledProperty") get() = isJackettEnabled()
    val rutorHost: String @JvmName("rutorHostProperty") get() = getRutorHost()
    val isRutorEnabled: Boolean @JvmName("isRutorEnabledProperty") get() = isRutorEnabled()
    val isTPBEnabled: Boolean @JvmName("isTPBEnabledProperty") get() = isTPBEnabled()
    val isMegapeerEnabled: Boolean @JvmName("isMegapeerEnabledProperty") get() = isMegapeerEnabled()
    val megapeerHost: String @JvmName("megapeerHostProperty") get() = getMegapeerHost()
    val isFlatCoversPrefs: Boolean @JvmName("isFlatCoversPrefsProperty") get() = isFlatCoversPrefs()
    val isNoDimCardsPrefs: Boolean @JvmName("isNoDimCardsPrefsProperty") get() = isNoDimCardsPrefs()
    val isNoBgPrefs: Boolean @JvmName("isNoBgPrefsProperty") get() = isNoBgPrefs()
    val isNoBlurPrefs: Boolean @JvmName("isNoBlurPrefsProperty") get() = isNoBlurPrefs()
    val isRatingsShown: Boolean @JvmName("isRatingsShownProperty") get() = isRatingsShown()
    val isCertsShown: Boolean @JvmName("isCertsShownProperty") get() = isCertsShown()
    val isSearchShown: Boolean @JvmName("isSearchShownProperty") get() = isSearchShown()
    val networkMode: String @JvmName("networkModeProperty") get() = getNetworkMode()
    /**
     * Reads and writes go through the synchronous commit in setNumTMDBApiHost.
     */
    var numTMDBApiHost: Int
        @JvmName("numTMDBApiHostProperty") get() = getNumTMDBApiHost()
        @JvmName("numTMDBApiHostProperty") set(value) = setNumTMDBApiHost(value)
    var numTMDBImgHost: Int
        @JvmName("numTMDBImgHostProperty") get() = getNumTMDBImgHost()
        @JvmName("numTMDBImgHostProperty") set(value) = setNumTMDBImgHost(value)

    // ======================= VPN =======================

    var isAutoConnectVPN: Boolean
        get() = getAppPrefs().getBoolean("vpn_autoconnect", false)
        set(value) = getAppPrefs().edit { putBoolean("vpn_autoconnect", value) }

    // ======================= Generic Methods =======================

    fun remTS(name: String): Boolean {
        val prefs = getAppPrefs()
        // Returns the result of commit, which is whether the write reached disk, so callers can
        // check the removal.
        return prefs.edit().remove(name + "_tstamp").commit()
    }

    /**
     * Reads the raw value from the full preference map and returns def when the key is missing.
     */
    fun <T> get(name: String, def: T): T {
        try {
            if (getAppPrefs().all.containsKey(name))
                // The cast to T is unchecked because of erasure, so a stored value of another type
                // is not caught here; the error shows up where the caller uses the result, outside
                // this try.
                return getAppPrefs().all[name] as T
        } catch (e: Exception) {
        }
        return def
    }
}
