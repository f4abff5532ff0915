/*
 * Shows the network-update-failed string resource through App.toast, passing true.
 */
package ru.rentaza.num.activity.fragments

import ru.rentaza.num.R
import ru.rentaza.num.app.App

internal fun networkUpdateFailedToast() {
    App.toast(R.string.network_update_failed, true)
}
