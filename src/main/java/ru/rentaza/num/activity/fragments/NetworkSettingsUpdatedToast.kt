package ru.rentaza.num.activity.fragments

import ru.rentaza.num.R
import ru.rentaza.num.app.App

/**
 * Shown by the settings screen (NumSettingsFragment); the message is localized through the string
 * resource.
 */
internal fun networkSettingsUpdatedToast() {
    App.toast(R.string.network_settings_updated, true)
}
