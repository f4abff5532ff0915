package ru.rentaza.num.activity.fragments

import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceFragmentCompat

/** The base of the app's settings pages: the list takes the D-pad focus as soon as it shows. */
abstract class AppSettingsFragment : PreferenceFragmentCompat() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView?.requestFocus()
    }
}
