// Stand-in for the de.blinkt.openvpn engine (not served): the level the engine reports with a state.
// The app reads no level, so this engine reports none.
package de.blinkt.openvpn.core

enum class ConnectionStatus {
    UNKNOWN_LEVEL
}
