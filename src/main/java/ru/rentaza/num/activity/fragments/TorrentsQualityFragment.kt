/*
 * Lets the user pick which torrent quality values to filter on through a multi-select dialog, and
 * shows the choice as the preference summary. Stored values are decimal strings, and the dialog
 * translates between them and list positions, which relies on the entries_torrents_quality array
 * and TorrentQuality.listQualityValue sharing the same order. Saving a selection also sets
 * SettingsActivity.needRestart.
 */
package ru.rentaza.num.activity.fragments

import android.os.Bundle
import androidx.preference.Preference
import ru.rentaza.num.R
import ru.rentaza.num.activity.SettingsActivity
import ru.rentaza.num.activity.dialogs.ListDialog
import ru.rentaza.num.app.App
import ru.rentaza.num.retrackers.TorrentQuality
import ru.rentaza.num.utils.Prefs

class TorrentsQualityFragment : AppSettingsFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.torrents_quality_preference)

        initPrefsUI()
    }

    private fun initPrefsUI() {
        findPreference<Preference>("torrents_filter_quality")?.also {
            // A stored value that isn't a number is passed on as -1, and an empty selection shows
            // the rate_all label.
            val qualities = Prefs.getTorrentsQuality().map { q -> TorrentQuality.toString(q.toIntOrNull() ?: -1) }
            if (qualities.isEmpty())
                it.summary = getString(R.string.rate_all)
            else
                it.summary = qualities.joinToString(", ")
            it.setOnPreferenceClickListener {
                qualityDialog()
                // Returning false leaves the click unconsumed.
                false
            }
        }
    }

    private fun qualityDialog() {
        val rates = App.context.resources.getStringArray(R.array.entries_torrents_quality);
        val ratesVal = TorrentQuality.listQualityValue.map { it.toString(10) };
        val selectRates = mutableListOf<Int>()
        // Each stored value maps to the first index whose decimal string matches it, and values
        // with no match are dropped.
        for (stored in Prefs.getTorrentsQuality()) {
            for (i in ratesVal.indices)
                if (ratesVal[i] == stored) {
                    selectRates.add(i)
                    break
                }
        }
        ListDialog(requireContext()).also {
            it.show(
                getString(R.string.set_torrents_filter_quality),
                rates.toList(),
                selectRates,
                true
            ) { _, selected ->
                val selVal = mutableListOf<String>()
                val selRt = mutableListOf<String>()
                // selected holds list indices, and each index picks both the stored value and its
                // label at the same position.
                for (s in selected) {
                    selVal.add(ratesVal[s])
                    selRt.add(rates[s])
                }
                Prefs.setTorrentsQuality(selVal)
                SettingsActivity.needRestart = true
                findPreference<Preference>("torrents_filter_quality")?.also {
                    if (selRt.isEmpty())
                        it.summary = getString(R.string.rate_all)
                    else
                        it.summary = selRt.joinToString(", ")
                }
            }
        }
    }

}
