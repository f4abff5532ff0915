// Stand-in for the de.blinkt.openvpn engine (not served): the profiles the engine keeps.
package de.blinkt.openvpn.core

import android.content.Context
import de.blinkt.openvpn.VpnProfile
import java.util.concurrent.CopyOnWriteArrayList

class ProfileManager private constructor() {
    val profiles = CopyOnWriteArrayList<VpnProfile>()

    fun getProfileByName(name: String?): VpnProfile? = profiles.firstOrNull { it.mName == name }

    fun addProfile(profile: VpnProfile) {
        profiles.removeAll { it.mName == profile.mName }
        profiles += profile
    }

    fun removeProfile(context: Context, profile: VpnProfile) {
        profiles.remove(profile)
    }

    companion object {
        private val instance = ProfileManager()

        fun getInstance(context: Context): ProfileManager = instance

        /** The engine no longer counts a profile as connected. */
        fun setConnectedVpnProfileDisconnected(context: Context) {
            VpnStatus.updateStateString("DISCONNECTED", "")
        }
    }
}
