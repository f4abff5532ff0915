/*
 * Public helper showing the proxy-settings-updated string resource through App.toast, passing
 * true.
 */
package ru.rentaza.num.activity.fragments

import ru.rentaza.num.R
import ru.rentaza.num.app.App

fun proxySettingsUpdatedToast() {
    App.toast(R.string.proxy_settings_updated, true)
}
