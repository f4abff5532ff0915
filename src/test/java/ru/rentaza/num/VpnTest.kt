/*
 * Exercises the app's VPN settings on the newer SettingsActivity and the older MainActivity:
 * downloading the OpenVPN profile and offering it to a VPN client, connecting and disconnecting
 * through the embedded OpenVPN engine, auto-connect under the VPN permission, and the text for
 * each engine state. Screens are opened as the settings lead to them, through the vpn preference
 * or the older info_antizapret entry, and TvRun.settleUntil waits out the background work. Engine
 * state lives in process-wide objects (VpnStatus, VpnApp.isStart, ProfileManager), so close stops
 * the engine, resets isStart, closes both screens and clears standin.fault after each test.
 */
package ru.rentaza.num

import android.content.Intent
import android.os.Build
import android.os.Environment
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.preference.Preference
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.App as VpnApp
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import ru.rentaza.num.activity.MainActivity
import ru.rentaza.num.activity.SettingsActivity
import ru.rentaza.num.activity.fragments.NumSettingsFragment
import ru.rentaza.num.activity.fragments.VpnFragment
import ru.rentaza.openvpn.VPNActivityService

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w960dp-h540dp-land-television-xhdpi")
class VpnTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Held so close can finish whichever screen the test opened; older is set only by
     * olderDownload.
     */
    private var controller: ActivityController<SettingsActivity>? = null
    private var older: ActivityController<MainActivity>? = null

    @After
    fun close() {
        VPNLaunchHelper.stop()
        VpnApp.isStart = false
        controller?.close()
        older?.close()
        System.clearProperty("standin.fault")
    }

    /** The settings, then their VPN entry, as a user opens it. */
    private fun vpnScreen(): SettingsActivity {
        controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller!!.get()
        TvRun.settle(500)
        val settings = activity.supportFragmentManager.fragments.filterIsInstance<NumSettingsFragment>().first()
        // Opens the vpn preference's fragment through the activity's onPreferenceStartFragment
        // callback, then waits until VpnFragment has a view.
        activity.onPreferenceStartFragment(settings, settings.findPreference<Preference>("vpn")!!)
        TvRun.settleUntil { activity.supportFragmentManager.fragments.any { it is VpnFragment && it.view != null } }
        return activity
    }

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The public Downloads folder, which TvRun.start places in the external storage; the profile
     * is expected there under this name.
     */
    private val profile get() = java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "antizapret-tcp.ovpn")

    /** The downloaded profile went to the VPN client, as a view of its FileProvider address. */
    private fun assertOffered() {
        // The saved file must hold the server's remote line, and the next ACTION_VIEW start must
        // carry the profile MIME type and the provider's download path.
        assertTrue(profile.readText().contains("remote vpn.example 443"))
        val view = TvRun.nextView()
        assertEquals("application/x-openvpn-profile", view.type)
        assertEquals("content://ru.rentaza.num.provider/download/antizapret-tcp.ovpn", view.dataString)
    }

    @Test
    fun theProfileIsDownloadedAndOfferedToAProfileHandler() {
        TvRun.start("accept_license" to true)
        // Registers a client that views application/x-openvpn-profile, so the offer has a handler.
        TvRun.vpnClient()
        val activity = vpnScreen()
        activity.findViewById<Button>(R.id.btnDownloadOvpn).performClick()
        // The button is disabled while the download runs; an empty tvUpdateInfo after it
        // re-enables means no error was shown.
        TvRun.settleUntil { activity.findViewById<Button>(R.id.btnDownloadOvpn).isEnabled }
        assertEquals("", activity.text(R.id.tvUpdateInfo))
        assertOffered()
        // the closed screen's link to the engine leaves the engine's listeners
        controller!!.close().also { controller = null }
        // Reads VpnStatus' private stateListeners by reflection; after close no VPNActivityService
        // may still be registered there.
        val listeners = VpnStatus::class.java.getDeclaredField("stateListeners").apply { isAccessible = true }.get(null) as List<*>
        assertTrue(listeners.none { it is VPNActivityService })
    }

    /** The older settings screen's VPN entry, its profile download pressed. */
    private fun olderDownload(): MainActivity {
        // Opens MainActivity and clicks its info_antizapret preference, the older path to a
        // download button with the same id.
        older = TvRun.olderScreen("info_antizapret")
        val main = older!!.get()
        main.findViewById<Button>(R.id.btnDownloadOvpn).performClick()
        // Waits until the button re-enables or an Error text appears, so both the success and the
        // failure tests can use this.
        TvRun.settleUntil { main.findViewById<Button>(R.id.btnDownloadOvpn).isEnabled || main.findViewById<TextView>(R.id.tvUpdateInfo).text.startsWith("Error") }
        return main
    }

    @Test
    fun theOlderScreenDownloadsTheProfileAndOffersItToTheVpnClient() {
        TvRun.start("accept_license" to true)
        TvRun.vpnClient()
        olderDownload()
        assertOffered()
    }

    @Test
    fun theOlderScreenReportsADownloadCutShort() {
        TvRun.start("accept_license" to true)
        // The cut fault truncates the profile; the older screen reports it in English with an
        // unknown cause.
        System.setProperty("standin.fault", "/antizapret-tcp.ovpn=cut")
        val main = olderDownload()
        assertEquals("Error download ovpn file: unknown", main.findViewById<TextView>(R.id.tvUpdateInfo).text.toString())
        // it may be tried again
        assertTrue(main.findViewById<Button>(R.id.btnDownloadOvpn).isEnabled)
    }

    @Test
    fun aProfileDownloadThatFailsIsReported() {
        TvRun.start("accept_license" to true)
        // The missing fault makes the profile request fail, and the newer screen reports it with
        // its Russian error prefix.
        System.setProperty("standin.fault", "/antizapret-tcp.ovpn=missing")
        val activity = vpnScreen()
        activity.findViewById<Button>(R.id.btnDownloadOvpn).performClick()
        TvRun.settleUntil { activity.text(R.id.tvUpdateInfo).startsWith("Не удалось получить данные") }
        assertTrue(activity.text(R.id.tvUpdateInfo).startsWith("Не удалось получить данные"))
        // with no profile, connect starts nothing, so the next press starts again
        ProfileManager.getInstance(app).profiles.clear()
        activity.numVPNActivityService!!.init()
        assertFalse(VpnApp.isStart)
    }

    @Test
    fun connectGoesThroughTheEngineStatesAndDisconnectStopsIt() {
        TvRun.start("accept_license" to true)
        val activity = vpnScreen()
        val connect = activity.findViewById<Button>(R.id.connectVPN)
        // Connect enables once the profile exists, named after Build.MODEL with remote
        // vpn.example.
        TvRun.settleUntil { connect.isEnabled }
        assertEquals("vpn.example", ProfileManager.getInstance(app).getProfileByName(Build.MODEL)?.remote)

        connect.performClick()
        // Pressing connect starts LaunchVPN; Robolectric does not run started activities, so the
        // test builds that one itself.
        val launch = shadowOf(activity).nextStartedActivity
        assertEquals(LaunchVPN::class.java.name, launch.component?.className)
        Robolectric.buildActivity(LaunchVPN::class.java, launch).setup()
        // Up to 20 seconds for the stats to show КБ counters and the button to read Отключить VPN.
        TvRun.settleUntil(20000) { activity.text(R.id.tvConnectStats).contains("КБ") && connect.text == "Отключить VPN" }
        assertEquals("Подключено", activity.text(R.id.tvConnectInfo))
        assertTrue(activity.text(R.id.tvConnectStats).contains("КБ"))

        // the engine reports DISCONNECTED once, when the service stops it, and the screen says so
        val states = mutableListOf<String>()
        val shown = mutableListOf<String>()
        // Collects every text the state label takes on, since it can pass through several before
        // the button changes.
        activity.findViewById<TextView>(R.id.tvConnectInfo).doAfterTextChanged { shown += it.toString() }
        val recorder = object : VpnStatus.StateListener {
            override fun updateState(state: String, logmessage: String, localizedResId: Int, level: de.blinkt.openvpn.core.ConnectionStatus) { states += state }
            override fun setConnectedVPN(uuid: String?) {}
        }
        // The recorder joins after connecting and its list is cleared, so only states from the
        // disconnect are counted.
        VpnStatus.addStateListener(recorder)
        states.clear()
        connect.performClick()
        TvRun.settleUntil { connect.text == "Подключить VPN" }
        VpnStatus.removeStateListener(recorder)
        assertEquals(listOf("DISCONNECTED"), states)
        assertTrue("Отключено" in shown)
        // isStart is false after the stop.
        assertFalse(VpnApp.isStart)
    }

    @Test
    fun autoConnectStartsTheEngineOnlyWithVpnPermission() {
        TvRun.start("accept_license" to true, "vpn_autoconnect" to true)
        // The active network gets the INTERNET capability before any screen opens.
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        val internet = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)

        // A non-null prepare intent means the VPN permission is not granted yet; the engine must
        // stay outside its launch STATES and the button keep its connect label.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val denied = vpnScreen()
        TvRun.settle(3000)
        assertTrue(VpnStatus.lastState !in VPNLaunchHelper.STATES)
        assertEquals("Подключить VPN", denied.text(R.id.connectVPN))
        controller!!.close()

        // A null prepare result means permission is granted, so the next screen connects on its
        // own and reaches CONNECTED.
        ShadowVpnService.setPrepareResult(null)
        val allowed = vpnScreen()
        TvRun.settleUntil(20000) { allowed.text(R.id.tvConnectInfo) == "Подключено" }
        assertEquals("Подключено", allowed.text(R.id.tvConnectInfo))
        assertEquals("CONNECTED", VpnStatus.lastState)
    }

    @Test
    fun everyEngineStateHasItsText() {
        TvRun.start()
        // Each engine state name goes through ConnectionStats.getLocalizedState; NOPROCESS maps to
        // an empty string, the last expected entry.
        val texts = listOf("VPN_GENERATE_CONFIG", "RESOLVE", "TCP_CONNECT", "WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP",
            "ADD_ROUTES", "CONNECTED", "DISCONNECTED", "NONETWORK", "AUTH_FAILED", "CONNECTING", "NOPROCESS")
            .map { VPNActivityService.ConnectionStats(connectionState = it).getLocalizedState(app) }
        assertEquals(
            listOf("Подготовка настроек", "Поиск адреса сервера", "TCP-подключение", "Ожидание ответа сервера", "Авторизация",
                "Получение настроек", "Получение адреса", "Добавление маршрутов", "Подключено", "Отключено", "Нет сети",
                "Ошибка авторизации", "Подключение", ""),
            texts
        )
    }
}
