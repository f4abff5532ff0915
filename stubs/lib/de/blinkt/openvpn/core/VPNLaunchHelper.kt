// Stand-in for the de.blinkt.openvpn engine (not served; a VPN engine is not rebuilt, no network): a
// start goes through the states a connection goes through and then counts bytes, one step per second.
package de.blinkt.openvpn.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import de.blinkt.openvpn.VpnProfile

object VPNLaunchHelper {
    val STATES = listOf("VPN_GENERATE_CONFIG", "RESOLVE", "TCP_CONNECT", "WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES", "CONNECTED")
    private const val STEP_MS = 1000L
    private val handler = Handler(Looper.getMainLooper())
    private var running: Runnable? = null

    fun startOpenVpn(profile: VpnProfile, context: Context) {
        stop()
        var step = 0
        var bytes = 0L
        val tick = object : Runnable {
            override fun run() {
                if (step < STATES.size) {
                    if (STATES[step] == "CONNECTED") ProfileManager.connected = profile
                    VpnStatus.updateStateString(STATES[step++], profile.remote ?: profile.mName)
                } else {
                    bytes += 1024
                    VpnStatus.updateByteCount(bytes * 4, bytes)
                }
                handler.postDelayed(this, STEP_MS)
            }
        }
        running = tick
        handler.post(tick)
    }

    /** Ends the connection, if one runs, and reports it DISCONNECTED. */
    fun stop() {
        val tick = running ?: return
        handler.removeCallbacks(tick)
        running = null
        VpnStatus.updateStateString("DISCONNECTED", "")
    }
}
