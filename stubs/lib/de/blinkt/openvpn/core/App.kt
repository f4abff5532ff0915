// Stand-in for the de.blinkt.openvpn engine (not served): whether a connection was started.
package de.blinkt.openvpn.core

object App {
    @Volatile
    var isStart: Boolean = false
}
