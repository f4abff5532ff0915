// Stand-in for the de.blinkt.openvpn engine (not served; a VPN engine is not rebuilt): a profile, kept
// as the .ovpn text it was loaded from.
package de.blinkt.openvpn

import java.util.UUID

class VpnProfile(var mName: String) {
    var uuid: UUID = UUID.randomUUID()
    var config: String = ""

    val uuidString: String get() = uuid.toString()

    /** The "remote" host of the profile, or null. */
    val remote: String?
        get() = config.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("remote ") }?.split(Regex("\\s+"))?.getOrNull(1)
}
