/*
 * Answers whether the active network declares the internet capability.
 */
package ru.rentaza.openvpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object Network {
    /** Whether the device has a network that reaches the internet. */
    fun isNetworkAvailable(context: Context): Boolean {
        // A missing service, no active network or no capabilities all give false instead of an
        // error.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
