/*
 * Runs the fragment's proxy update, logging any Exception instead of rethrowing it.
 */
package ru.rentaza.num.activity.fragments

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun proxyChangeListener(fragment: NumSettingsFragment) {
    try {
        fragment.updateProxySettings()
    } catch (e: Exception) {
        Log.e("Network", "Proxy update failed", e)
        // Toasts need the main thread, so the failure toast runs on Dispatchers.Main.
        withContext(Dispatchers.Main) {
            proxyUpdateFailedToast()
        }
    }
}
