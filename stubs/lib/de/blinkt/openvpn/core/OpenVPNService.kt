// Stand-in for the de.blinkt.openvpn engine (not served; a VPN engine is not rebuilt): the service a
// client binds to; stopping it ends the connection.
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.IBinder

class OpenVPNService : Service() {
    private val binder = object : IOpenVPNServiceInternal.Stub() {
        override fun stopVPN(replaceConnection: Boolean): Boolean {
            VPNLaunchHelper.stop()
            return true
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder
}
