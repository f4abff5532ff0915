// Stand-in for the de.blinkt.openvpn engine (not served; a VPN engine is not rebuilt): the activity
// that starts the profile named in its intent, then closes.
package de.blinkt.openvpn

import android.app.Activity
import android.os.Bundle
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper

class LaunchVPN : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uuid = intent.getStringExtra(EXTRA_KEY)
        ProfileManager.getInstance(this).profiles.firstOrNull { it.uuidString == uuid }?.let {
            VPNLaunchHelper.startOpenVpn(it, applicationContext)
        }
        finish()
    }

    companion object {
        const val EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID"
    }
}
