package ru.rentaza.num.activity.fragments

import androidx.preference.Preference
import androidx.preference.PreferenceScreen

/**
 * Returns null when no preference has this key, and T is taken from the call site.
 */
private inline fun <reified T : Preference> PreferenceScreen.findPref(key: String): T? =
    findPreference(key)
