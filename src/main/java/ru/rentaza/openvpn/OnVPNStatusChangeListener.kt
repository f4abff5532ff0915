/*
 * Callback for VPN activation changes and profile-load results, each reported as a boolean flag.
 */
package ru.rentaza.openvpn

interface OnVPNStatusChangeListener {
    fun onVPNStatusChanged(vpnActivated: Boolean)
    fun onProfileLoaded(profileLoaded: Boolean)
}
