// Stand-in for the de.blinkt.openvpn engine (not served): what a client of the service may ask of it.
package de.blinkt.openvpn.core

import android.os.Binder
import android.os.IBinder

interface IOpenVPNServiceInternal {
    fun stopVPN(replaceConnection: Boolean): Boolean

    abstract class Stub : Binder(), IOpenVPNServiceInternal {
        companion object {
            fun asInterface(binder: IBinder?): IOpenVPNServiceInternal? = binder as? IOpenVPNServiceInternal
        }
    }
}
