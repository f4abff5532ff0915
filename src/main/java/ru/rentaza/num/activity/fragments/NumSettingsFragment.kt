/*
 * Builds the settings screen from a preference XML resource and connects each entry to its action:
 * filter pickers in ListDialog, cache and history clearing, data source, theme, locale and proxy
 * options. Dialog callbacks write Prefs directly, while other entries save through the standard
 * preference mechanism. A shared-preferences listener, registered in onCreatePreferences and
 * removed in onDestroy, turns saved keys into SettingsActivity flags for a restart or a refresh on
 * close. Network changes run in coroutines: the proxy and HTTP client work on the IO dispatcher,
 * the Glide disk cache is cleared on IO and its memory cache on main, and then the proxy category
 * and a toast are updated on main.
 */
package ru.rentaza.num.activity.fragments

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.lifecycleScope
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rentaza.num.R
import ru.rentaza.num.activity.SettingsActivity
import ru.rentaza.num.activity.dialogs.ListDialog
import ru.rentaza.num.activity.menu_order.MenuOrderActivity
import ru.rentaza.num.activity.utils.setDensity
import ru.rentaza.num.activity.utils.setLanguage
import ru.rentaza.num.activity.utils.testProxyConnection
import ru.rentaza.num.app.App
import ru.rentaza.num.app.HttpClientManager
import ru.rentaza.num.channels.ChannelManager
import ru.rentaza.num.content.releases.Filter
import ru.rentaza.num.shedulers.Scheduler
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.Urls
import ru.rentaza.num.utils.ByteFmt
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils
import android.content.SharedPreferences
import java.io.File
import java.util.Locale

class NumSettingsFragment : AppSettingsFragment() {

    companion object {
        /**
         * Key of the nested PreferenceScreen that cleanupUnusedPreferences looks up, so it must
         * match the key in the XML resource.
         */
        const val FRAGMENT_TAG = "num_prefs"
    }

    /**
     * Runs after a value is saved, whether the write came from a preference widget or from a Prefs
     * call in a dialog callback. Keys not listed here raise no flag.
     */
    private val preferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "recommendations_type",
                "enable_backdrop",
                "enable_wide_poster",
                "viewed_hide" -> SettingsActivity.setUpdateOnClose(true)

                "proxy_host",
                "proxy_port",
                "proxy_type",
                "proxy_user",
                "proxy_pass",
                "full_screen",
                "show_search",
                "tmdb_access" -> SettingsActivity.setNeedRestart(true)

                "use_ipv6" -> {
                    // IPv6 needs both the restart flag and a live rebuild of the proxy and HTTP
                    // client through onNetworkSettingsChanged.
                    SettingsActivity.setNeedRestart(true)
                    onNetworkSettingsChanged()
                }

                "tmdb_api_alt_key", "tmdb_images_alt_key" -> {
                    // Only the image-host switch asks for a refresh on close; both switches set
                    // the restart flag, and the host change is applied on the IO dispatcher so
                    // network work stays off the main thread.
                    if (key == "tmdb_images_alt_key") SettingsActivity.setUpdateOnClose(true)
                    SettingsActivity.setNeedRestart(true)
                    lifecycleScope.launch(Dispatchers.IO) {
                        applyTmdbKeys()
                    }
                }
            }
        }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The XML must be inflated before any setup step can find its preferences. The listener is
        // registered last, so writes made during setup, such as the reset in
        // setupRecommendationsFilter, reach no listener.
        setPreferencesFromResource(R.xml.app_preferences, rootKey)

        initPrefsUI()
        cleanupUnusedPreferences()
        setupRecommendationsFilter()

        Prefs.appPrefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so the listener cannot fire into a destroyed
        // fragment.
        Prefs.appPrefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        super.onDestroy()
    }

    private fun cleanupUnusedPreferences() {
        // On API 26 and above the "recs" entry is removed; below that the "channels" entry is
        // removed, so only one of the two is ever shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            preferenceScreen.findPreference<PreferenceScreen>(FRAGMENT_TAG)
                ?.removePreferenceRecursively("recs")
        } else {
            preferenceScreen.findPreference<PreferenceScreen>(FRAGMENT_TAG)
                ?.removePreferenceRecursively("channels")
        }

        // The collections category is dropped from the "interface" screen whenever Utils.rUI() is
        // false.
        if (!Utils.rUI())
            preferenceScreen.findPreference<PreferenceScreen>("interface")
                ?.removePreferenceRecursively("collections_cat")

    }

    private fun setupRecommendationsFilter() {
        preferenceScreen.findPreference<ListPreference>("recommendation_show")
            ?.apply {
                // s is the option value hidden for the current data source; it is "5" with TMDB as
                // the source and "7" otherwise.
                val s = if (Prefs.isTMDBSource) "5" else "7"
                // Обновляем массивы
                entries = entries?.filterIndexed { index, _ ->
                    entryValues[index] != s
                }?.toTypedArray()

                // Entries are filtered first, using the still-unfiltered entryValues by index.
                // Filtering entryValues first would shift the indices and drop the wrong labels.
                entryValues = entryValues?.filter {
                    it != s
                }?.toTypedArray()

                // Сбрасываем выбор если нужно
                if (value == s) {
                    // A stored choice that is no longer offered falls back to "0", so the list
                    // never shows a value without a label.
                    value = "0"
                }
            }
    }

    /**
     * Each step only looks up preferences and attaches listeners; none depends on another's
     * result.
     */
    private fun initPrefsUI() {
        setupFilterPreferences()
        setupDataSourcePreferences()
        setupCachePreferences()
        setupHistoryPreferences()
        setupAboutInfo()
        setupThemeAndLayoutPreferences()
        setupProxyPreferences()
    }

    /**
     * One row of the rating dialog: the stored threshold and its label.
     */
    data class RatingOption(val value: Double, val displayText: String)

    private fun setupFilterPreferences() {
        setupFilterProviderPreference()
        setupFilterGenrePreference()
        setupFilterRatePreference()
        setupFilterCountryPreference()
    }

    private fun setupFilterProviderPreference() {
        findPreference<Preference>("filter_provider")?.let { pref ->
            val entries = resources.getStringArray(R.array.entries_filter_provider).toMutableList()

            if (Prefs.isTMDBSource)
                // The labels come from a shared array with one of its last two items removed,
                // depending on the source. Bit i of Prefs.filterProvider names entries[i] of this
                // trimmed list.
                entries.removeAt(entries.lastIndex - 1)
            else
                entries.removeAt(entries.lastIndex)

            // Only bits 0 to 6 are read; for example, filterProvider = 5 (binary 101) gives
            // indices [0, 2], and the summary shows those two labels.
            val selectedIndices = (0..6).filter { (Prefs.filterProvider shr it) and 1 == 1 }
            pref.summary = selectedIndices.joinToString(", ") { entries[it] }
            pref.setOnPreferenceClickListener {
                showProviderDialog()
                false
            }
        }
    }

    private fun showProviderDialog() {
        val entries = resources.getStringArray(R.array.entries_filter_provider).toMutableList()

        if (Prefs.isTMDBSource)
            entries.removeAt(entries.lastIndex - 1)
        else
            entries.removeAt(entries.lastIndex)

        val selectedIndices = (0..6).filter { (Prefs.filterProvider shr it) and 1 == 1 }

        // The selected indices are folded back into a bitmask: [0, 2] gives 1 or 4 = 5, and an
        // empty selection stores 0.
        ListDialog(requireContext()).apply {
            show(
                title = getString(R.string.set_filter_provider),
                list = entries,
                selected = selectedIndices.toMutableList(),
                multiSelect = true
            ) { _, selected ->
                Prefs.filterProvider = selected.fold(0) { acc, index ->
                    acc or (1 shl index)
                }
                // Filters take effect only after the app restarts.
                SettingsActivity.setNeedRestart(true)
                updateFilterProviderSummary()
                // Genre, rate and country entries depend on Prefs.isFilterSet, so they are
                // re-evaluated after the provider mask changes.
                updateFilterPreferenceStates()
            }
        }
    }

    private fun updateFilterProviderSummary() {
        // Trims the label list the same way as setupFilterProviderPreference and
        // showProviderDialog; all three must stay in step, or bits will map to the wrong labels.
        val entries = resources.getStringArray(R.array.entries_filter_provider).toMutableList()

        if (Prefs.isTMDBSource)
            entries.removeAt(entries.lastIndex - 1)
        else
            entries.removeAt(entries.lastIndex)

        findPreference<Preference>("filter_provider")?.let { pref ->
            val selectedIndices = (0..6).filter { (Prefs.filterProvider shr it) and 1 == 1 }
            pref.summary = selectedIndices.joinToString(", ") { entries[it] }
        }
    }

    private fun setupFilterGenrePreference() {
        findPreference<Preference>("filter_genres")?.apply {
            // Disabled and unselectable while no filter is set; updateFilterPreferenceStates later
            // keeps this in sync.
            isEnabled = Prefs.isFilterSet
            isSelectable = Prefs.isFilterSet
            summary = Prefs.filterGenres.joinToString(", ") {
                TMDB.genres[it].toString()
            }
            setOnPreferenceClickListener {
                showGenreDialog()
                false
            }
        }
    }

    private fun showGenreDialog() {
        // Genres are ordered by id, so the dialog order stays stable however TMDB.genres is
        // ordered.
        val genres = TMDB.genres.entries.sortedBy { it.key }.map { it.key to it.value }
        // Stored ids missing from the current genre list are dropped instead of shown as selected.
        val selectedIndices = Prefs.filterGenres.mapNotNull { genreId ->
            genres.indexOfFirst { it.first == genreId }.takeIf { it >= 0 }
        }

        ListDialog(requireContext()).apply {
            show(
                title = getString(R.string.set_filter_provider),
                list = genres.map { it.second },
                selected = selectedIndices.toMutableList(),
                multiSelect = true
            ) { selectedNames, _ ->
                // Находим id выбранных жанров по их названиям
                val selectedGenreIds = selectedNames.mapNotNull { name ->
                    genres.firstOrNull { it.second == name }?.first
                }

                // Names are mapped back to ids by the first matching name, so if two genres shared
                // a name, the lower id would be stored.
                Prefs.filterGenres = selectedGenreIds
                // Обновляем отображение
                findPreference<Preference>("filter_genres")?.summary =
                    selectedGenreIds.joinToString(", ") {
                        TMDB.genres[it].toString()
                    }
                SettingsActivity.setNeedRestart(true)
            }
        }
    }

    private fun setupFilterRatePreference() {
        findPreference<Preference>("filter_rate")?.apply {
            isEnabled = Prefs.isFilterSet
            isSelectable = Prefs.isFilterSet
            // A stored 0.0 means no rating limit and shows the "all" label.
            summary = if (Prefs.filterRate == 0.0) getString(R.string.rate_all)
            else getString(R.string.rate_from, Prefs.filterRate)

            setOnPreferenceClickListener {
                showRateDialog()
                false
            }
        }
    }

    private fun showRateDialog() {
        val defaultRateText = getString(R.string.rate_all)
        // Index 0 is "all" (0.0), followed by 9.5 down to 1.0 in steps of 0.5: index 1 is 9.5 and
        // index 18 is 1.0, giving 19 rows in total.
        val options = listOf(RatingOption(0.0, defaultRateText)) + (2..19).map {
            RatingOption(it * 0.5, getString(R.string.rate_from, it * 0.5f))
        }.reversed()

        // Находим текущее значение
        val currentIndex = options.indexOfFirst { it.value == Prefs.filterRate }.coerceAtLeast(0)

        // currentIndex is the row whose value equals the stored rate exactly, or 0 ("all") when
        // none matches.
        ListDialog(requireContext()).apply {
            show(
                title = getString(R.string.set_filter_rate),
                list = options.map { it.displayText },
                selected = mutableListOf(currentIndex),
                multiSelect = false
            ) { _, selected ->
                val selectedOption = options.getOrNull(selected.firstOrNull() ?: 0) ?: options[0]
                // An empty or out-of-range selection falls back to option 0, so the filter is
                // cleared rather than left unchanged.
                Prefs.filterRate = selectedOption.value
                updateRatePreferenceSummary(selectedOption.value)
                SettingsActivity.setNeedRestart(true)
            }
            // Posted so setSelection runs after the list view has been laid out, which scrolls the
            // current row into view.
            getListView()?.post {
                getListView()?.setSelection(currentIndex)
            }
        }
    }

    private fun updateRatePreferenceSummary(rate: Double) {
        // Uses the same wording rule as setupFilterRatePreference, so the summary matches whether
        // it was set at startup or after a change.
        findPreference<Preference>("filter_rate")?.summary =
            if (rate == 0.0) getString(R.string.rate_all)
            else getString(R.string.rate_from, rate)

    }

    private fun setupFilterCountryPreference() {
        findPreference<Preference>("filter_countries")?.apply {
            isEnabled = Prefs.isFilterSet
            isSelectable = Prefs.isFilterSet
            summary = Prefs.filterCountries.joinToString(", ")
            setOnPreferenceClickListener {
                showCountryDialog()
                false
            }
        }
    }

    private fun showCountryDialog() {
        // Started in a standalone scope on the main dispatcher instead of lifecycleScope, so the
        // dialog can be built directly once the country list arrives.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val countries = Filter.getCountries()
                // Stored country codes missing from the fetched list are not preselected.
                val selectedIndices = Prefs.filterCountries.mapNotNull { country ->
                    countries.indexOf(country).takeIf { it >= 0 }
                }

                // Each row shows the code and its localized country name, for example "DE -
                // Germany" in an English locale.
                ListDialog(requireContext()).apply {
                    show(
                        title = getString(R.string.set_filter_provider),
                        list = countries.map { code ->
                            "$code - ${Locale("", code).displayName}"
                        },
                        selected = selectedIndices.toMutableList(),
                        multiSelect = true
                    ) { _, indexes ->
                        // Обновляем префы по выбранным индексам
                        Prefs.filterCountries = indexes.map { countries[it] }
                        // Обновляем отображение
                        findPreference<Preference>("filter_countries")?.summary =
                            Prefs.filterCountries.joinToString(", ")
                        // The stored codes are rebuilt only from the checked indices, so codes
                        // that were not in the fetched list are dropped on save.
                        SettingsActivity.setNeedRestart(true)
                    }
                }
            } catch (e: Exception) {
                // Any failure while fetching countries or building the dialog is only logged, and
                // no dialog appears.
                Log.e("Filter", "Error fetching countries", e)
            }
        }
    }

    private fun updateFilterPreferenceStates() {
        // Read once, so all three entries get the same state.
        val isFilterSet = Prefs.isFilterSet
        listOf("filter_genres", "filter_rate", "filter_countries").forEach { prefKey ->
            findPreference<Preference>(prefKey)?.apply {
                isEnabled = isFilterSet
                isSelectable = isFilterSet
            }
        }
    }

    private fun setupDataSourcePreferences() {
        val dsPref = findPreference<ListPreference>("data_source")
        val linkPref = findPreference<EditTextPreference>("data_source_link")

        // The listener receives the new value before it is saved; value "0" reveals the link
        // field. Returning true lets the change be stored.
        dsPref?.setOnPreferenceChangeListener { _, value ->
            clearCache()
            SettingsActivity.setNeedRestart(true)
            linkPref?.isVisible = value.toString() == "0"
            true
        }

        linkPref?.apply {
            // Opening the link editor clears the cache and sets the restart flag before any text
            // is entered.
            setOnPreferenceClickListener {
                clearCache()
                SettingsActivity.setNeedRestart(true)
                true
            }
            // Initial visibility follows the saved source, matching the rule in the change
            // listener.
            isVisible = dsPref?.value == "0"
        }
    }

    private fun setupCachePreferences() {
        findPreference<Preference>("update_data")?.setOnPreferenceClickListener {
            Scheduler.scheduleUpdate(false)
            App.toast(R.string.update_pref_done, true)
            false
        }

        val clearCachePref = findPreference<Preference>("clear_cache")
        // Computed once when the screen is built and recomputed only after the cache is cleared.
        val cacheSize = calculateCacheSize()
        clearCachePref?.summary = ByteFmt.byteFmt(App.context, cacheSize)

        clearCachePref?.setOnPreferenceClickListener {
            clearCache()
            App.toast(R.string.clear_cache_done, true)
            // The summary is refreshed after deletion, so it shows whatever could not be removed.
            clearCachePref.summary = ByteFmt.byteFmt(App.context, calculateCacheSize())
            false
        }
    }

    private fun calculateCacheSize(): Long {
        // Sums the internal and external cache directories; listOfNotNull skips a missing external
        // cache, and an unreadable directory counts as 0.
        return listOfNotNull(App.context.cacheDir, App.context.externalCacheDir).sumOf { dir ->
            dir.listFiles()?.sumOf {
                if (it.isDirectory) getDirSize(it) else it.length()
            } ?: 0L
        }
    }

    /**
     * Walks subdirectories recursively; a directory that cannot be listed adds 0.
     */
    private fun getDirSize(dir: File): Long {
        return dir.listFiles()?.sumOf { if (it.isDirectory) getDirSize(it) else it.length() } ?: 0L
    }

    private fun clearCache() {
        listOfNotNull(App.context.cacheDir, App.context.externalCacheDir).forEach { dir ->
            dir.listFiles()?.forEach {
                // Only the contents are deleted; the cache directories themselves remain.
                it.deleteRecursively()
            }
        }
        // The "storage" subdirectory is recreated at once, so code that expects it keeps working
        // after a clear.
        File(App.context.cacheDir, "storage").mkdirs()
    }

    private fun setupHistoryPreferences() {
        findPreference<Preference>("clear_history")?.setOnPreferenceClickListener {
            // Clearing history removes both the history file and every viewed status.
            File(App.context.filesDir, "history.list").delete()
            Prefs.clearAllViewedMovies() // удалить статусы просмотренных видео
            App.toast(R.string.clear_history_done, true)
            false
        }

        findPreference<Preference>("clear_search_history")?.setOnPreferenceClickListener {
            Prefs.clearSearchHistory(App.context)
            App.toast(R.string.clear_search_history_done, true)
            false
        }
    }

    private fun setupAboutInfo() {
        findPreference<Preference>("info_about")
            ?.summary = getString(R.string.info_about_ver, "1.0.154")
    }

    private fun setupThemeAndLayoutPreferences() {
        // Changing the collections setting clears the cache and asks for a restart.
        findPreference<Preference>("collections_cat")?.setOnPreferenceChangeListener { _, _ ->
            clearCache()
            SettingsActivity.setNeedRestart(true)
            true
        }

        findPreference<Preference>("density")?.apply {
            // The suffix is added once to the summary from the XML; on each change the summary is
            // rebuilt from the new value plus the same suffix.
            summary = summary.toString() + " · " + getString(R.string.density_summary)
            setOnPreferenceChangeListener { preference, value ->
                setDensity(App.context)
                preference.summary = value.toString() + " · " + getString(R.string.density_summary)
                SettingsActivity.setNeedRestart(true)
                true
            }
        }

        // A locale change applies the language, clears the cache, raises both flags and recreates
        // the activity so the new strings appear at once.
        findPreference<Preference>("app_locale")?.setOnPreferenceChangeListener { _, _ ->
            setLanguage(App.context)
            clearCache()
            SettingsActivity.setNeedRestart(true)
            SettingsActivity.setUpdateOnClose(true)
            requireActivity().recreate()
            true
        }

        findPreference<Preference>("menu_order_settings")?.setOnPreferenceClickListener {
            startActivity(Intent(activity, MenuOrderActivity::class.java))
            SettingsActivity.setNeedRestart(true)
            // Returns false so the click is not marked as handled by this listener.
            return@setOnPreferenceClickListener false
        }

        findPreference<ListPreference>("app_theme")?.setOnPreferenceChangeListener { _, _ ->
            if (Utils.isTvContentProviderAvailable()) {
                ChannelManager.removeAllChannels()
                SettingsActivity.setUpdateOnClose(true)
            }
            requireActivity().recreate()
            true
        }

        findPreference<Preference>("row_count")?.setOnPreferenceChangeListener { _, _ ->
            SettingsActivity.setNeedRestart(true)
            true
        }

    }

    /**
     * Shared by all five proxy fields. It returns true so the new value is saved, while
     * updateProxySettings runs in a coroutine launched on the main dispatcher.
     */
    private val proxyChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
        lifecycleScope.launch(Dispatchers.Main) {
            updateProxySettings()
        }
        true
    }

    private fun setupProxyPreferences() {
        val proxyCategory =
            preferenceScreen.findPreference<PreferenceCategory>("proxy")
        // Access mode "2" is the only one that shows the proxy category; the listener sees the new
        // value before it is saved.
        preferenceScreen.findPreference<ListPreference>("tmdb_access")
            ?.apply {
                setOnPreferenceChangeListener { preference, newValue ->
                    proxyCategory?.isVisible = newValue == "2"
                    onNetworkSettingsChanged()
                    true
                }
            }

        // Initial visibility follows the saved access mode, using the same "2" rule.
        proxyCategory?.isVisible =
            preferenceScreen.findPreference<ListPreference>("tmdb_access")?.value == "2"

        listOf("proxy_host", "proxy_port", "proxy_type", "proxy_user", "proxy_pass")
            .forEach { key ->
                preferenceScreen.findPreference<Preference>(key)
                    ?.setOnPreferenceChangeListener(proxyChangeListener)
            }

        findPreference<Preference>("test_proxy_connection")?.setOnPreferenceClickListener {
            // Returns true, marking the click as handled here.
            testProxyConnection()
            true
        }
    }


    /**
     * Failures are logged under "Network" and reported with a toast; the screen stays open.
     */
    fun onNetworkSettingsChanged() {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                updateNetworkSettings()
            } catch (e: Exception) {
                Log.e("Network", "Network settings update failed", e)
                withContext(Dispatchers.Main) {
                    showNetworkError()
                }
            }
        }
    }

    /**
     * Applies or clears the proxy on IO, clears the Glide caches, then updates the proxy category
     * and shows a toast on main.
     */
    suspend fun updateProxySettings() {
        withContext(Dispatchers.IO) {
            if (Prefs.useProxy()) {
                App.setProxy()
            } else {
                // Clearing the proxy and its authenticator under one lock on App keeps other
                // threads that lock App from seeing one cleared and not the other.
                synchronized(App) {
                    App.setProxy(null)
                    App.setProxyAuthenticator(null)
                }
            }
        }

        clearGlideCaches()

        withContext(Dispatchers.Main) {
            refreshProxyMain()
        }
    }


    /**
     * Unlike updateProxySettings, this also rebuilds the HTTP client, prefetches common domains,
     * refreshes Urls and reloads empty genres before the UI refresh.
     */
    private suspend fun updateNetworkSettings() {
        withContext(Dispatchers.IO) {

            if (Prefs.useProxy()) {
                App.setProxy()
            } else {
                synchronized(App) {
                    App.setProxy(null)
                    App.setProxyAuthenticator(null)
                }
            }

            // The client is rebuilt and fetched before the prefetch, so the prefetch runs through
            // the new proxy setup.
            HttpClientManager.refreshClient()
            HttpClientManager.getClient()
            HttpClientManager.prefetchCommonDomains()
            Urls.refresh()
            TMDB.reloadGenresIfEmpty()
            clearGlideCaches()

            withContext(Dispatchers.Main) {
                refreshNetworkUi()
            }
        }
    }

    /**
     * Glide requires the disk cache to be cleared off the main thread and the memory cache on it,
     * hence the two dispatchers.
     */
    private suspend fun clearGlideCaches() {
        withContext(Dispatchers.IO) {
            try {
                Glide.get(requireContext()).clearDiskCache()
            } catch (e: Exception) {
                Log.w("Glide", "Failed to clear disk cache", e)
            }
        }

        withContext(Dispatchers.Main) {
            Glide.get(requireContext()).clearMemory()
        }
    }


    /** The network settings could not be applied. */
    private fun showNetworkError() {
        networkUpdateFailedToast()
    }

    /** The proxy settings are in force: the proxy fields follow the network mode. */
    private fun refreshProxyMain() {
        // Shows the proxy fields while Prefs.useProxy() is true.
        findPreference<PreferenceCategory>("proxy")?.isVisible = Prefs.useProxy()
        proxySettingsUpdatedToast()
    }

    /** The network settings are in force. */
    private fun refreshNetworkUi() {
        findPreference<PreferenceCategory>("proxy")?.isVisible = Prefs.useProxy()
        networkSettingsUpdatedToast()
    }

    /**
     * Points the API and the image host at the app's alternative hosts while their switches are on,
     * and at TMDB's own otherwise; the HTTP client and the genres follow.
     */
    private suspend fun applyTmdbKeys() {
        // Each host index is 1 while its switch is on and -1 otherwise; the client, Urls, genres
        // and image caches are then refreshed in that order.
        Prefs.numTMDBApiHost = if (Prefs.get("tmdb_api_alt_key", false)) 1 else -1
        Prefs.numTMDBImgHost = if (Prefs.get("tmdb_images_alt_key", false)) 1 else -1
        HttpClientManager.refreshClient()
        Urls.refresh()
        TMDB.reloadGenresIfEmpty()
        clearGlideCaches()
    }
}

/**
 * Generic shortcut that delegates to findPreference with the reified type.
 */
private inline fun <reified T : Preference> PreferenceScreen.findPref(key: String): T? =
    findPreference(key)
