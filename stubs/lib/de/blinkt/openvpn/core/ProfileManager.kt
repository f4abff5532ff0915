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

    companion object {
        private val instance = ProfileManager()

        fun getInstance(context: Context): ProfileManager = instance

        /** The profile the engine connected last, which it counts as connected until told otherwise. */
        @Volatile
        internal var connected: VpnProfile? = null

        /**
         * The engine no longer counts a profile as connected: it forgets the last one. A running
         * connection goes on until the service stops it.
         */
        fun setConnectedVpnProfileDisconnected(context: Context) {
            connected = null
        }
    }
}
