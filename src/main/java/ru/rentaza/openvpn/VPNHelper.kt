/*
 * Starts a saved OpenVPN profile in the background once the device is ready for it. startVPN
 * launches a coroutine on the IO dispatcher that finds a profile named after the device model,
 * waits for a network, checks VPN consent on Android O and later, then passes the profile to the
 * launcher. Each failed step only logs and returns, and any exception, including the wait timing
 * out, is caught and logged.
 */
package ru.rentaza.openvpn

import android.content.Context
import android.net.VpnService
import android.os.Build
import android.util.Log
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class VPNHelper(private val context: Context) {
    /**
     * Each startVPN call launches its own coroutine in this scope, so repeated calls run
     * concurrently.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    fun startVPN() {
        scope.launch {
            try {
                val pm = ProfileManager.getInstance(context)
                if (pm == null) {
                    Log.w(TAG, "No VPN profile found")
                    return@launch
                }
                // A profile is found only if it was saved under exactly the device model string.
                val profile = pm.getProfileByName(android.os.Build.MODEL)

                if (profile == null) {
                    Log.w(TAG, "No VPN profile found")
                    return@launch
                }

                // Network check with timeout
                withTimeout(NETWORK_CHECK_TIMEOUT * 1000) {
                    while (!Network.isNetworkAvailable(context)) {
                        // Polls every 1000 ms, so about 60 checks fit before the timeout.
                        delay(NETWORK_CHECK_INTERVAL)
                    }
                }

                // VPN permission check
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A non-null intent means user consent is still required; here it is only
                    // logged, not requested.
                    if (VpnService.prepare(context) != null) {
                        Log.w(TAG, "VPN permission needed")
                        return@launch
                    }
                }

                VPNLaunchHelper.startOpenVpn(profile, context)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start VPN", e)
            }
        }
    }

    companion object {
        const val TAG = "NumVPN"
        /**
         * Given in seconds and converted to milliseconds where used, while the interval below is
         * already in milliseconds.
         */
        const val NETWORK_CHECK_TIMEOUT = 60L
        const val NETWORK_CHECK_INTERVAL = 1000L
    }
}
