// Stand-in for the hosts of the VPN profiles the VPN screens download (vpn-profiles.example,
// zaborona.help and antizapret.prostovpn.org): each profile of the data set as an OpenVPN .ovpn file.
package ru.rentaza.num.standin

import ru.rentaza.num.standin.StandIns.Response

object ProfileServer {
    fun handle(request: StandIns.Request): Response {
        val name = request.path.substringAfterLast('/')
        val fault = StandIns.fault(request.path)
        if (fault == "missing") return Response.missing()
        val profile = StandIns.catalog.getAsJsonObject("vpn_profiles").getAsJsonObject(name)
            ?: return Response(404, "text/plain", "no such profile".toByteArray())
        val config = buildString {
            appendLine("client")
            appendLine("dev tun")
            appendLine("proto ${profile.get("proto").asString}")
            appendLine("remote ${profile.get("remote").asString} ${profile.get("port").asInt}")
            appendLine("nobind")
            appendLine("persist-key")
            appendLine("cipher AES-128-GCM")
        }
        return Response(200, "application/x-openvpn-profile", config.toByteArray(), cut = fault == "cut")
    }
}
