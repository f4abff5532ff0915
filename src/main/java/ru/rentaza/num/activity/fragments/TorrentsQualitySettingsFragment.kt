/*
 * Edits the torrent quality filter stored in Prefs.torrentsQuality, a list of numeric strings. The
 * preference summary lists readable names for the stored values, or the rate_all text when nothing
 * is stored, and a click opens a list dialog whose rows come from entries_torrents_quality. Rows
 * are matched to TorrentQuality.listQualityValue by position, so the string array and that list
 * must stay in the same order. Saving writes the new list, marks settings as needing a restart and
 * refreshes the summary.
 */
package ru.rentaza.num.activity.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import ru.rentaza.num.R
import ru.rentaza.num.activity.dialogs.ListDialog
import ru.rentaza.num.app.App
import ru.rentaza.num.retrackers.TorrentQuality
import ru.rentaza.num.utils.Prefs

class TorrentsQualitySettingsFragment : PreferenceFragmentCompat() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Removes the separator lines between preferences.
        setDivider(ColorDrawable(Color.TRANSPARENT))
        setDividerHeight(0)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.torrents_quality_preference)
        initPrefsUI()
    }

    private fun initPrefsUI() {
        val prefQuality = findPreference<Preference>("torrents_filter_quality") ?: return
        val qualities = Prefs.torrentsQuality
        val translate = ArrayList<String>().apply {
            // A stored value that is not a number is passed on as -1.
            qualities.forEach { q -> add(TorrentQuality.toString(q.toIntOrNull() ?: -1)) }
        }
        prefQuality.summary = if (translate.isEmpty()) getString(R.string.rate_all) else translate.joinToString(", ")
        prefQuality.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            qualityDialog()
            false
        }
    }

    private fun qualityDialog() {
        val aEntries = App.context.resources.getStringArray(R.array.entries_torrents_quality)
        val entries = aEntries.toList()
        val qualityValues = TorrentQuality.listQualityValue.map { it.toString(10) }
        // Turns stored values into row positions and drops any value not in the list: with values
        // 1, 2, 3 and stored 2 and 9, the preselected rows are [1].
        val set = Prefs.torrentsQuality.mapNotNull { q -> qualityValues.indexOf(q).takeIf { it >= 0 } }

        ListDialog(requireContext()).show(
            getString(R.string.set_torrents_filter_quality),
            entries,
            set,
            true
        ) { _, selected ->
            val newQualities = mutableListOf<String>()
            val summary = mutableListOf<String>()
            // Each selected index picks the value and the label at the same position.
            selected.forEach {
                newQualities.add(qualityValues[it])
                summary.add(aEntries[it])
            }
            Prefs.torrentsQuality = newQualities
            // This is set on every save, even when the selection is unchanged.
            SettingFragment.needRestart = true
            // If the preference can no longer be found when the dialog closes, the summary stays
            // as it was, though the new values are already saved.
            val prefQuality = findPreference<Preference>("torrents_filter_quality") ?: return@show
            prefQuality.summary =
                if (summary.isEmpty()) getString(R.string.rate_all) else summary.joinToString(", ")
        }
    }
}
