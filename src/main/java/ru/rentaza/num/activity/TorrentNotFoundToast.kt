/*
 * Shows error_app_torr_not_found as a long toast; the torrent loader posts it to the main looper.
 */
package ru.rentaza.num.activity

import android.widget.Toast
import ru.rentaza.num.R
import ru.rentaza.num.app.App

object TorrentNotFoundToast : Runnable {
    override fun run() {
        Toast.makeText(
            App.context,
            R.string.error_app_torr_not_found,
            Toast.LENGTH_LONG
        ).show()
    }
}
