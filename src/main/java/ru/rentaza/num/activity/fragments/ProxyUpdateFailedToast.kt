/*
 * Shown by proxyChangeListener, on the main dispatcher, after a proxy update throws.
 */
package ru.rentaza.num.activity.fragments

import ru.rentaza.num.R
import ru.rentaza.num.app.App

internal fun proxyUpdateFailedToast() {
    App.toast(R.string.proxy_update_failed, true)
}
