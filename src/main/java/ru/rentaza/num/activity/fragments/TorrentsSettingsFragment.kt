/*
 * Shows the torrent settings screen from R.xml.torrents_preference. A click on the torrent_filter
 * entry opens FilterEditorActivity.
 */
package ru.rentaza.num.activity.fragments

import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import ru.rentaza.num.R
import ru.rentaza.num.activity.filter_editor.FilterEditorActivity

class TorrentsSettingsFragment : AppSettingsFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.torrents_preference)
        initPrefsUI()
    }

    private fun initPrefsUI() {
        findPreference<Preference>("torrent_filter")?.also { pref ->
            pref.setOnPreferenceClickListener {
                startActivity(Intent(activity, FilterEditorActivity::class.java))
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling can still run after the editor starts.
                return@setOnPreferenceClickListener false
            }
        }
    }
}
