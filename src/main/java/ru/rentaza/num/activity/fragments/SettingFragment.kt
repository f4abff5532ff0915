/*
 * Builds the app's settings screen from a preference XML resource and wires each preference to a
 * click or change handler. Some handlers act at once, such as clearing cache, history or search
 * history, scheduling a data update, or opening info panels and links. Others store a filter value
 * in Prefs through a ListDialog and then refresh the preference's summary. Changes that need later
 * work set one of two shared static flags, which onCreate clears for a new visit and onStop reads.
 * On stop it schedules an update, or reapplies the language and restarts or recreates the current
 * activity.
 */
package ru.rentaza.num.activity.fragments

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen

import java.io.File
import java.util.Locale

import ru.rentaza.num.R
import ru.rentaza.num.activity.SettingsActivity
import ru.rentaza.num.activity.collections.CollectionsActivity
import ru.rentaza.num.activity.dialogs.ListDialog
import ru.rentaza.num.activity.utils.setLanguage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import ru.rentaza.num.app.App
import ru.rentaza.num.channels.ChannelManager
import ru.rentaza.num.content.releases.Filter
import ru.rentaza.num.shedulers.Scheduler
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.utils.ByteFmt
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.Utils

/**
 * Assumes the host activity has a FrameLayout with id flInfo, which showAbout fills with the about
 * panel.
 */
class SettingFragment : PreferenceFragmentCompat() {
    companion object {
        /**
         * Set when home data must be refreshed; onStop then calls Scheduler.scheduleUpdate(false)
         * once.
         */
        var updateOnClose = false
        /**
         * Set when a change needs the UI rebuilt; onStop then reapplies the language and restarts
         * or recreates the current activity.
         */
        var needRestart   = false
    }

    /**
     * Ids passed to createDialog to pick which filter dialog to open; they are only compared for
     * equality.
     */
    private val filterProviderDialog = 3
    private val filterGenreDialog    = 4
    private val filterRateDialog     = 5
    private val filterCountryDialog  = 6

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flags are static, so they are cleared for every new visit; otherwise a change from
        // an earlier visit would trigger a refresh or restart again. A fragment recreated in the
        // same visit (a theme change) keeps them.
        if (savedInstanceState == null) {
            updateOnClose = false
            needRestart = false
        }

        // Extras on the launching intent open the matching install info at once, the same panels
        // that info_torrents and info_antizapret open on click.
        val intent = activity?.intent
        if (intent?.hasExtra("install_torrserve") == true) {
            InstallTorrserve.showInfo(requireActivity())
        }
        if (intent?.hasExtra("install_antizapret") == true) {
            InstallAntizapret.showInfo(requireActivity())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //disable divider
        setDivider(ColorDrawable(0))
        setDividerHeight(0)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        try {
            // If inflating the XML throws, the handler assumes recommendations_type was stored
            // with the wrong type, rewrites it and inflates once more.
            addPreferencesFromResource(R.xml.app_preference)
        } catch (e: Exception) {
            //recommendations_type may be stored as int; store it as string and retry
            val pref = PreferenceManager.getDefaultSharedPreferences(App.context)
            val edpref = pref.edit()
            // Reads the stored int and writes it back under the same key as decimal text, e.g. 2
            // becomes "2", so the list preference can read it as a string on the retry.
            edpref.putString("recommendations_type", pref.getInt("recommendations_type", 0).toString())
            edpref.apply()
            addPreferencesFromResource(R.xml.app_preference)
        }
        //remove Channels or Recommendations by API level
        val prefs = findPreference<PreferenceScreen>("prefs")
        if (Build.VERSION.SDK_INT >= 26) {
            // API 26+: channels instead of recommendations
            val rec = findPreference<PreferenceGroup>("recs")
            // Either group or the root screen may be absent, and removal is then skipped.
            if (rec != null && prefs != null)
                prefs.removePreference(rec)
        } else {
            // older API: recommendations instead of channels
            val rec = findPreference<PreferenceGroup>("channels")
            if (rec != null && prefs != null)
                prefs.removePreference(rec)
        }

        initPrefsUI()
    }

    /**
     * Wires the preferences in order. Each block ends with ?: return, so a key missing from the
     * XML leaves that block and every later block unwired.
     */
    private fun initPrefsUI() {

        //Filter provider
        findPreference<Preference>("filter_provider")?.let { pref ->
            val filter = Prefs.filterProvider

            val prov = resources.getStringArray(R.array.entries_recommendation_show).toList()

            // sets
            var selected = mutableListOf<String>()
            // Bit i of the provider mask selects entry i of the array, checked for bits 0 to 5.
            // For example, mask 5 (binary 101) lists entries 0 and 2, and mask 0 leaves the
            // summary empty.
            for (mask in 0 until 6) {
                if ((filter shr mask and 1) == 1) {
                    selected.add(prov[mask])
                }
            }

            pref.summary = selected.joinToString(", ")

            pref.setOnPreferenceClickListener {
                createDialog(filterProviderDialog)
                // Returning false lets the click go on to onPreferenceTreeClick, which sets
                // updateOnClose for this key.
                false
            }
        } ?: return

        //Filter genres
        findPreference<Preference>("filter_genres")?.let { pref ->
            pref.isEnabled = Prefs.isFilterSet()
            pref.isSelectable = Prefs.isFilterSet()

            // sets
            val genres = TMDB.genres
            // Maps each stored genre id to its TMDB name; ids missing from TMDB.genres are dropped
            // from the summary.
            pref.summary = Prefs.filterGenres.mapNotNull { genres[it] }.joinToString(", ")

            pref.setOnPreferenceClickListener {
                createDialog(filterGenreDialog)
                false
            }
        } ?: return

        //Filter Rate
        findPreference<Preference>("filter_rate")?.let { pref ->
            pref.isEnabled = Prefs.isFilterSet()
            pref.isSelectable = Prefs.isFilterSet()
            // sets
            val filter = Prefs.filterRate
            // A rate of 0.0 means no rate filter; any other value, e.g. 7.5, shows rate_from
            // followed by the number formatted with one decimal.
            if (filter == 0.0) {
                pref.summary = getString(R.string.rate_all)
            } else {
                pref.summary = getString(R.string.rate_from) + "%.1f".format(filter)
            }
            pref.setOnPreferenceClickListener {
                createDialog(filterRateDialog)
                false
            }
        } ?: return

        //Filter countries
        findPreference<Preference>("filter_countries")?.let { pref ->
            pref.isEnabled = Prefs.isFilterSet()
            pref.isSelectable = Prefs.isFilterSet()
            // sets
            pref.summary = Prefs.filterCountries.joinToString(", ")
            pref.setOnPreferenceClickListener {
                createDialog(filterCountryDialog)
                false
            }
        } ?: return

        //Update Cards
        findPreference<Preference>("update_data")?.let { pref ->
            pref.setOnPreferenceClickListener {
                // The preference disables itself after one use, so the update cannot be queued
                // twice from this screen.
                Scheduler.scheduleUpdate(false)
                App.toast(R.string.update_pref_done, true)
                pref.isEnabled = false
                pref.isSelectable = false
                false
            }
        } ?: return

        //Clear cache
        findPreference<Preference>("clear_cache")?.let { pref ->
            var cacheSize = 0L
            cacheSize += getDirSize(App.context.cacheDir)
            // The external cache dir can be null, and it then adds 0 to the total.
            cacheSize += if (App.context.externalCacheDir != null) getDirSize(App.context.externalCacheDir!!) else 0
            pref.summary = ByteFmt.byteFmt(App.context, cacheSize)
            pref.setOnPreferenceClickListener {
                clearCache()
                App.toast(R.string.clear_cache_done, true)
                pref.isEnabled = false
                pref.isSelectable = false
                false
            }
        } ?: return

        //clear history
        findPreference<Preference>("clear_history")?.let { pref ->
            pref.setOnPreferenceClickListener {
                // Removes the history file and the viewed-movie marks kept in Prefs; deleting a
                // file that does not exist just returns false.
                var hist = File(App.context.filesDir, "history.list")
                hist.delete()
                Prefs.clearAllViewedMovies()
                App.toast(R.string.clear_history_done, true)
                pref.isEnabled = false
                pref.isSelectable = false
                false
            }
        } ?: return

        findPreference<Preference>("clear_search_history")?.let { pref ->
            pref.setOnPreferenceClickListener {
                Prefs.clearSearchHistory()
                App.toast(R.string.clear_search_history_done, true)
                pref.isEnabled = false
                pref.isSelectable = false
                false
            }
        } ?: return

        //InstallTorrserve
        findPreference<Preference>("info_torrents")?.let { pref ->
            pref.setOnPreferenceClickListener {
                InstallTorrserve.showInfo(requireActivity())
                false
            }
        } ?: return

        //InstallAntizapret
        findPreference<Preference>("info_antizapret")?.let { pref ->
            pref.setOnPreferenceClickListener {
                InstallAntizapret.showInfo(requireActivity())
                false
            }
        } ?: return

        //About
        findPreference<Preference>("info_about")?.let { pref ->
            pref.title = getString(R.string.info_about_ver, "1.0.98")
            pref.setOnPreferenceClickListener {
                showAbout()
                false
            }
        } ?: return

        //Collections cat
        findPreference<Preference>("collections_cat")?.let { pref ->
            pref.setOnPreferenceChangeListener { _, _ ->
                clearCache()
                // Changing the category clears cached data and asks for a UI rebuild on close.
                needRestart = true
                true
            }
        } ?: return

        //Density
        findPreference<Preference>("density")?.let { pref ->
            pref.summary = "${pref.summary} · ${getString(R.string.density_summary)}"
            // The setup appended density_summary to the summary; a change replaces the whole
            // summary with just the new value.
            pref.setOnPreferenceChangeListener { preference, any ->
                preference.summary = any.toString()
                needRestart = true
                true
            }
        } ?: return

        //Update app locale
        findPreference<Preference>("app_locale")?.let { pref ->
            pref.setOnPreferenceChangeListener { _, _ ->
                App.context.setLanguage()
                // The new locale is applied first, then the cache is cleared and a restart is
                // requested for when the screen stops.
                clearCache()
                needRestart = true
                true
            }
        } ?: return

        //App theme
        findPreference<ListPreference>("app_theme")?.let { pref ->
            pref.setOnPreferenceChangeListener { _, _ ->
                if (Build.VERSION.SDK_INT >= 26 && Utils.isAndroidTV()) {
                    // On API 26+ Android TV the home channels are removed and an update is
                    // scheduled for close.
                    ChannelManager.removeAllChannels()
                    updateOnClose = true
                }
                // Recreating passes a saved state to onCreate, so the flags set during this visit
                // are kept.
                requireActivity().recreate()
                true
            }
        } ?: return

        //Row count
        findPreference<Preference>("row_count")?.let { pref ->
            pref.setOnPreferenceChangeListener { _, _ ->
                needRestart = true
                true
            }
        } ?: return
    }

    /**
     * Enables the genre, rate and country filters only while Prefs.isFilterSet() is true; it is
     * called after the provider mask changes. If any of the three keys is missing, nothing is
     * changed.
     */
    private fun updateFilterPrefs() {
        val genres = findPreference<Preference>("filter_genres") ?: return
        val rate = findPreference<Preference>("filter_rate") ?: return
        val countries = findPreference<Preference>("filter_countries") ?: return

        val isFilterSet = Prefs.isFilterSet()
        genres.isEnabled = isFilterSet
        genres.isSelectable = isFilterSet
        rate.isEnabled = isFilterSet
        rate.isSelectable = isFilterSet
        countries.isEnabled = isFilterSet
        countries.isSelectable = isFilterSet
    }

    /**
     * Opens the ListDialog for the given id. Its callback stores the choice in Prefs, sets
     * needRestart and refreshes that preference's summary. Returns at once if the fragment has no
     * context.
     */
    private fun createDialog(id: Int) {
        val cntx = this.context ?: return
        if (id == filterProviderDialog) {
            val filter = Prefs.filterProvider

            val prov =
                resources.getStringArray(R.array.entries_recommendation_show).toMutableList()
            // The last array entry is left out of the dialog, so dialog index i still lines up
            // with bit i of the mask.
            prov.remove(prov.last())

            val selected = mutableListOf<Int>()
            // selected holds the positions of set bits and is passed as the preselected indexes.
            if (filter == 0) {
                selected.clear()
            } else {
                for (mask in 0 until 6) {
                    if ((filter shr mask and 1) == 1) {
                        selected.add(mask)
                    }
                }
            }
            val dialog = ListDialog(cntx)
            dialog.show(getString(R.string.set_filter_provider), prov, selected, true) { str, idx ->
                var flt = 0
                for (mask in idx) {
                    flt = flt or (1 shl mask)
                }
                Prefs.filterProvider = flt
                needRestart = true

                // update sets
                findPreference<Preference>("filter_provider")?.let {
                    val provs = resources.getStringArray(R.array.entries_recommendation_show)
                    var selectedArr = mutableListOf<String>()
                    // The summary is built from the full array, the same way initPrefsUI builds
                    // it.
                    for (mask in 0 until 6) {
                        if ((flt shr mask and 1) == 1) {
                            selectedArr.add(provs[mask])
                        }
                    }

                    it.summary = selectedArr.joinToString(", ")
                }
                updateFilterPrefs()
            }
        } else if (id == filterGenreDialog) {
            // Genres are sorted by name, and dialog index i is position i in this list. Stored ids
            // are turned into indexes here and back into ids in the callback.
            val genresList = TMDB.genres.entries.map { Pair(it.key, it.value) }
                .sortedWith(Comparator { t1, t2 ->
                    compareValues(t1.second, t2.second)
                })
            val genres = genresList.map { it.second }

            val selected = mutableListOf<Int>()

            Prefs.filterGenres.forEach { gen ->
                val idx = genresList.indexOfFirst { it.first == gen }
                if (idx >= 0)
                    selected.add(idx)
            }
            val dialog = ListDialog(cntx)
            dialog.show(getString(R.string.set_filter_provider), genres, selected, true) { str, idx ->
                val genTmp =
                    str.mapNotNull { st -> genresList.filter { st == it.second }.run { if (isNotEmpty()) get(0) else null } }

                // Each chosen name is matched to the first genre pair with that name, and unknown
                // names are dropped. This yields the ids to store and the names for the summary.
                val lstId = genTmp.subList(0, genTmp.size).map { it.first }
                val lstStr = genTmp.subList(0, genTmp.size).map { it.second }
                Prefs.filterGenres = lstId
                needRestart = true

                findPreference<Preference>("filter_genres")?.let {
                    it.summary = lstStr.joinToString(", ")
                }
            }
        } else if (id == filterRateDialog) {
            val rates = mutableListOf<String>()
            // Builds 0.0, 1.0, 1.5, … 9.0, 9.5 (19 entries, and x = 10 adds nothing); the list is
            // reversed, so 9.5 is shown first and 0.0 last.
            for (x in 0..10) {
                if (x != 10)
                    rates.add("$x.0")
                if (x in 1..9)
                    rates.add("$x.5")
            }

            val dialog = ListDialog(cntx)
            dialog.show(getString(R.string.set_filter_rate), rates.reversed(), mutableListOf(), false) { str, idx ->
                val rate = str[0].toDouble()
                Prefs.filterRate = rate
                needRestart = true

                findPreference<Preference>("filter_rate")?.let { pref ->
                    if (rate == 0.0) {
                        pref.summary = getString(R.string.rate_all)
                    } else {
                        pref.summary = getString(R.string.rate_from) + "%.1f".format(rate)
                    }
                }
            }
        } else if (id == filterCountryDialog) {

            // runBlocking holds the calling thread until the country codes are fetched on the IO
            // dispatcher.
            val countries = runBlocking(Dispatchers.IO) { Filter.getCountries() }
            val selected = mutableListOf<Int>()
            Prefs.filterCountries.forEach { c ->
                val idx = countries.indexOf(c)
                if (idx >= 0)
                    selected.add(idx)
            }

            // Each code is shown with its locale display name, e.g. "DE" becomes "DE - Germany" in
            // an English locale. The callback maps the chosen indexes back to the raw codes for
            // storage.
            val countriesStr = countries.map { it + " - " + Locale("", it).displayName }

            val dialog = ListDialog(cntx)

            dialog.show(getString(R.string.set_filter_provider), countriesStr, selected, true) { str, idx ->
                val newCountries = idx.map {
                    countries[it]
                }
                Prefs.filterCountries = newCountries
                needRestart = true
                findPreference<Preference>("filter_countries")?.run {
                    summary = newCountries.joinToString(", ")
                }
            }
        }
    }

    private fun showAbout() {
        // This replaces the contents of flInfo in the host activity. It throws if that view is
        // missing.
        val infoFrame = getActivity()?.findViewById<FrameLayout>(R.id.flInfo)!!

        val inflater = LayoutInflater.from(infoFrame.context)
        infoFrame.removeAllViews()
        inflater.inflate(R.layout.settings_about, infoFrame, true)

        // Only on this device type, an extra text block is shown in front of info_about_text.
        if (Utils.isISBOX()) {
            val tvTelegram = infoFrame.findViewById<TextView>(R.id.tvTelegram)
            tvTelegram.visibility = View.VISIBLE
            tvTelegram.text = "Если Ваш провайдер - ПРИМЕРТЕЛЕКОМ, то по этим номерам можно решить Вашу проблему: 8(800)555-01-00, 8(800)555-01-01.\nПо России звонок бесплатный. Если пишите в Telegram, то обязательно указывайте, что приставка от ПРИМЕРТЕЛЕКОМ.\n" +
                    getString(R.string.info_about_text)
        }

        // Each of the three image buttons opens its link through openBrowser, with the focus-based
        // alpha described below.
        val payPal = infoFrame.findViewById<ImageView>(R.id.paypal)
        payPal.setOnClickListener {
            openBrowser("https://www.paypal.me/exampleuser")
        }
        // A focused button is fully opaque; otherwise it uses the settings' buttonsAlpha, which
        // is also the starting value.
        payPal.setOnFocusChangeListener { _, f ->
            payPal.alpha = if (f) 1.0f else SettingsActivity.buttonsAlpha
        }
        payPal.alpha = SettingsActivity.buttonsAlpha

        val yandex = infoFrame.findViewById<ImageView>(R.id.yandex)
        yandex.setOnClickListener {
            openBrowser("https://money.yandex.ru/to/000000000000000")
        }
        yandex.setOnFocusChangeListener { _, f ->
            yandex.alpha = if (f) 1.0f else SettingsActivity.buttonsAlpha
        }

        yandex.alpha = SettingsActivity.buttonsAlpha
        val tg = infoFrame.findViewById<ImageView>(R.id.telegram)
        tg.setOnClickListener {
            openBrowser("https://t.me/example_channel")
        }
        tg.setOnFocusChangeListener { _, f ->
            tg.alpha = if (f) 1.0f else SettingsActivity.buttonsAlpha
        }
        tg.alpha = SettingsActivity.buttonsAlpha
    }

    /**
     * Runs for every preference click that its own listener did not consume. The keys listed here
     * only set a flag or open a link, and super still handles the click.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        when (preference.key) {
            "enable_backdrop" -> {
                updateOnClose = true
            }
            "preferences_video_tmdb" -> {
                openBrowser("http://www.themoviedb.org")
            }

            "recommendations_type" -> {
                updateOnClose = true
            }
            "full_screen" -> {
                needRestart = true
            }
            "filter_genres" -> {
                updateOnClose = true
            }
            "filter_rate" -> {
                updateOnClose = true
            }

            "filter_provider" -> {
                updateOnClose = true
            }
            "enable_wide_poster" -> {
                updateOnClose = true
            }

            "show_search" -> {
                needRestart = true
            }

            "viewed_hide" -> updateOnClose = true

        }
        return super.onPreferenceTreeClick(preference)
    }

    /**
     * Sends a VIEW intent with the browsable category. An empty URL is ignored, and if no activity
     * can be started, error_app_not_found is shown.
     */
    private fun openBrowser(url: String) {
        if (url.isNotEmpty()) {
            val intent = Intent()
            intent.action = android.content.Intent.ACTION_VIEW
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            val uri = Uri.parse(url)
            intent.setData(uri)
            try {
                startActivity(intent)
            } catch (e: Exception) {
                App.toast(R.string.error_app_not_found)
            }
        }
    }


    /**
     * The flags act only when the screen stops. An update is scheduled and a restart applied
     * independently, so both can happen on one close.
     */
    override fun onStop() {
        super.onStop()

        if (updateOnClose) {
            Scheduler.scheduleUpdate(false)
        }
        if (needRestart) {
            App.context.setLanguage()
            // If the collections screen is current, it is started fresh as a new task that clears
            // the old one. Otherwise the current activity is recreated, unless it is the settings
            // activity itself.
            if (App.currentActivity is CollectionsActivity) {
                val intent = Intent(App.context, CollectionsActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                App.context.startActivity(intent)
            } else if (App.currentActivity !is SettingsActivity)
                App.currentActivity?.recreate()
        }
    }

    /**
     * Deletes everything inside both cache dirs but keeps the dirs themselves, then recreates the
     * empty storage subfolder.
     */
    private fun clearCache() {
        App.context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        App.context.externalCacheDir?.listFiles()?.forEach { it.deleteRecursively() }
        File(App.context.cacheDir, "storage").mkdirs()
    }

    /**
     * Adds up file lengths recursively. A dir whose listFiles() returns null counts as 0, and
     * entries that are neither file nor dir add 0.
     */
    private fun getDirSize(path: File): Long {
        var size = 0L
        path.listFiles()?.forEach {
            size += when {
                it.isDirectory -> getDirSize(it)
                it.isFile -> it.length()
                else -> 0L
            }
        }
        return size
    }


}
