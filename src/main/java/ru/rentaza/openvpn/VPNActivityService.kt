/*
 * Connects an activity to the OpenVPN engine: it starts and stops a tunnel, loads a profile, and
 * republishes engine state and traffic counters. init() toggles on the shared App.isStart flag. It
 * either starts the profile named after the device model through the LaunchVPN activity, or stops
 * the tunnel through the bound engine service. onResume() registers this object with VpnStatus and
 * binds the service, whose binder lands in the static mService; engine callbacks then update
 * connectionStats and connStatus, and connStatus changes reach the OnVPNStatusChangeListener.
 * launchVPN(url) wipes app data and loads a profile through ProfileAsync, while cleanup() cancels
 * that load and unregisters the listeners.
 */
package ru.rentaza.openvpn

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.App
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus

import java.util.Locale

import ru.rentaza.num.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VPNActivityService(val activity: Activity?) : VpnStatus.ByteCountListener, VpnStatus.StateListener {
    
    /**
     * Immutable snapshot posted through connectionStats; updateByteCount fills the byte totals and
     * updateState the engine state name, each replacing only its own fields through copy.
     */
    data class ConnectionStats(
        val bytesIn: Long = 0,
        val bytesOut: Long = 0,
        val connectionState: String = "NOPROCESS",
        val lastUpdate: Long = 0
    ) {
        fun getLocalizedState(context: Context): String = context.localizeVpnState(connectionState)
        
        /**
         * Maps an engine state name to its string resource and upper-cases the first character in
         * the default locale, so a resource reading "connecting" shows as "Connecting". NOPROCESS
         * and any unlisted name give an empty string, which replaceFirstChar leaves empty.
         */
        fun Context.localizeVpnState(engState: String): String {
            val locale = Locale.getDefault()
            return when (engState) {
                "CONNECTED"          -> getString(R.string.state_connected)
                "VPN_GENERATE_CONFIG" -> getString(R.string.building_configration)
                "NONETWORK"          -> getString(R.string.state_nonetwork)
                "AUTH_FAILED"        -> getString(R.string.state_auth_failed)
                "GET_CONFIG"         -> getString(R.string.state_get_config)
                "CONNECTING"         -> getString(R.string.state_connecting)
                "ASSIGN_IP"          -> getString(R.string.state_assign_ip)
                "AUTH"               -> getString(R.string.state_auth)
                "WAIT"               -> getString(R.string.state_wait)
                "TCP_CONNECT"        -> getString(R.string.state_tcp_connect)
                "ADD_ROUTES"         -> getString(R.string.state_add_routes)
                "DISCONNECTED"       -> getString(R.string.state_disconnected)
                "RESOLVE"            -> getString(R.string.state_resolve)
                "NOPROCESS"          -> ""
                else -> ""
            }.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase(locale) else c.toString() }
        }
    }

    /**
     * Written only with postValue, so the engine callbacks may publish from any thread; observers
     * receive the latest posted snapshot on the main thread.
     */
    private val _connectionStats = MutableLiveData<ConnectionStats>()
    val connectionStats: LiveData<ConnectionStats> = _connectionStats

    private var listener: OnVPNStatusChangeListener? = null
    /**
     * Every assignment, even of an unchanged value, is forwarded to the listener; updateState
     * switches to the main dispatcher before assigning, so the listener runs on the UI thread.
     */
    var connStatus: Boolean = false
        internal set(value) {
            field = value
            listener?.onVPNStatusChanged(field)
        }
    
    /**
     * Throws when the activity is null; startVPN catches this, while launchVPN and
     * stopVPNConnection let it propagate.
     */
    private fun getContext(): Context {
        return activity?.applicationContext ?: throw IllegalStateException("Context not available")
    }
    private var profileAsync: ProfileAsync? = null;
    private var profileStatus = false;

    /**
     * Required by StateListener; the connected profile's id is not used here.
     */
    override fun setConnectedVPN(uuid: String?) {}

    /**
     * Receives running totals, not the per-call differences; the previous snapshot, or the
     * defaults when none exists yet, supplies the state field, and lastUpdate takes the wall-clock
     * time.
     */
    override fun updateByteCount(bytesIn: Long, bytesOut: Long, diffIn: Long, diffOut: Long) {
        _connectionStats.postValue((_connectionStats.value ?: ConnectionStats()).copy(
            bytesIn = bytesIn,
            bytesOut = bytesOut,
            lastUpdate = System.currentTimeMillis()
        ))
    }

    fun setOnVPNStatusChangeListener(_listener: OnVPNStatusChangeListener?) {
        listener = _listener;
    }

    /**
     * Acts as a toggle on the process-wide App.isStart: with the flag false it starts the tunnel,
     * otherwise it stops it and clears the flag.
     */
    fun init() {
        if (!App.isStart) {
            // Marked first, so a failed start's reset in startVPN stands.
            App.isStart = true
            startVPN()
        } else {
            stopVPN()
            App.isStart = false
        }
    }

    /**
     * Does nothing once a tunnel is marked started. Otherwise it wipes application data, reports
     * the profile as not loaded, and loads a profile from url; with a null url no task is created,
     * so the listener only hears false.
     */
    fun launchVPN(url: String?) {
        if (!App.isStart) {
            DataCleanManager.cleanApplicationData(getContext())
            setProfileLoadStatus(false)

            profileAsync = if (url != null) ProfileAsync(getContext(), object : ProfileAsync.OnProfileLoadListener {
                override fun onProfileLoadSuccess() {
                    setProfileLoadStatus(true)
                }

                override fun onProfileLoadFailed(msg: String?) {
                    // Posted to the main looper so the toast shows on the UI thread whichever
                    // thread reports the failure; a null msg is appended as the text "null".
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(getContext(), getContext().getString(R.string.init_fail) + msg, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }, url) else null
            profileAsync?.execute()
        }
    }

    fun onResume() {
        val activity = activity ?: return
        try {
            // These listeners are removed in onStop(), which runs when stopVPNConnection reaches a
            // bound service, and at cleanup(). onPause() leaves them registered.
            VpnStatus.addStateListener(this)
            VpnStatus.addByteCountListener(this)
            val intent = Intent(activity, OpenVPNService::class.java)
            intent.action = "de.blinkt.openvpn.START_SERVICE"
            // The binder arrives later in mConnection, so until then mService may still be null
            // and stopVPN cannot reach the engine.
            activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            Log.e(TAG, "Binding failed", e)
        }
    }

    fun onPause() {
        // An explicit unbind does not invoke onServiceDisconnected, so mService keeps the last
        // binder after pausing.
        activity?.unbindService(mConnection)
    }

    fun cleanup() {
        // Only a task that exists and is not already cancelled is cancelled.
        if (profileAsync != null && !profileAsync!!.isCancelled) profileAsync!!.cancel(true)
        // The engine's listener lists are static, so they let go of this link and its activity.
        onStop()
    }

    private fun startVPN() {
        try {
            // If no profile carries the device model name, vp!! throws and the catch resets
            // App.isStart, so the next init() tries to start again.
            val vp = ProfileManager.getInstance(getContext()).getProfileByName(Build.MODEL)
            startVPNConnection(vp!!)
        } catch (e: Exception) {
            App.isStart = false
        }
    }

    private fun onStop() {
        VpnStatus.removeStateListener(this)
        VpnStatus.removeByteCountListener(this)
    }

    private fun stopVPN() {
        // connStatus is cleared at once rather than waiting for the engine's DISCONNECTED state,
        // which clears it again when it arrives.
        stopVPNConnection()
        connStatus = false
    }

    private fun setProfileLoadStatus(status: Boolean) {
        profileStatus = status;
        listener?.onProfileLoaded(status)
    }

    private fun startVPNConnection(vp: VpnProfile) {
        val launchVPN = Intent(activity, LaunchVPN::class.java)
        // LaunchVPN learns which profile to start from this UUID extra.
        launchVPN.putExtra("de.blinkt.openvpn.shortcutProfileUUID", vp.uuid.toString());
        launchVPN.action = "android.intent.action.MAIN"
        activity?.startActivity(launchVPN);
    }

    private fun stopVPNConnection() {
        // The connected profile is marked disconnected even when no service is bound. Stopping the
        // engine and unregistering listeners happen only with a bound mService, and a
        // RemoteException is logged to VpnStatus instead of thrown.
        ProfileManager.setConnectedVpnProfileDisconnected(getContext())
        if (mService != null) {
            try {
                if (mService != null) {
                    mService!!.stopVPN(false)
                }
                onStop()
            } catch (e: RemoteException) {
                VpnStatus.logException(e)
            }
        }
    }

    override fun updateState(state: String, logmessage: String, localizedResId: Int, level: ConnectionStatus) {

        // Each call starts a new coroutine on the default dispatcher, tied to no lifecycle; the
        // snapshot is posted from there, and only connStatus changes and the toast hop to the main
        // thread.
        CoroutineScope(Dispatchers.Default).launch {
        _connectionStats.postValue(_connectionStats.value?.copy(
            connectionState = state
        ) ?: ConnectionStats(connectionState = state))
        // Only these three states touch connStatus; any other state just updates connectionStats.
        when (state) {
            "DISCONNECTED" -> {
                Log.i(TAG, "status: disconnected");
                 withContext(Dispatchers.Main) {
                connStatus = false;
                };
            }
            "CONNECTED" -> {
                Log.i(TAG, "status: connected");
                // Setting the flag here makes the next init() stop the tunnel, even for a
                // connection not started through init().
                App.isStart = true
               withContext(Dispatchers.Main) {
                connStatus = true;
                };
            }
            "AUTH_FAILED" -> {
                Log.i(TAG, "status: auth failed");
                withContext(Dispatchers.Main) {
                 Toast.makeText(activity, "Wrong Username or Password!", Toast.LENGTH_SHORT).show();
                 connStatus = false;
                }
            }
        }
        }
    }

    private fun launchVPNIntent(vp: VpnProfile, context: Context) {
        val appContext = context.applicationContext
        try {
            Intent(Intent.ACTION_MAIN).apply {
                setClass(appContext, LaunchVPN::class.java)
                putExtra("de.blinkt.openvpn.shortcutProfileUUID", vp.uuidString)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("de.blinkt.openvpn.showNoLogWindow", true)
                
                if (appContext is Activity) {
                    appContext.startActivity(this)
                } else {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    appContext.startActivity(this)
                }
            }
        } catch (e: Exception) {
            Log.e("NumVPN", "VPN launch failed", e)
            appContext.toast("Failed to start VPN")
        }
    }
    
    fun Context.toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The interface that receives the result of service binding.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        // Turns the raw binder into the engine's control interface and stores it in the shared
        // companion field that stopVPNConnection checks.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mService = null
        }
    }

    companion object {
        const val TAG = "VPNActivityService"

        /**
         * Kept in the companion, so a single service reference is shared by every instance and
         * outlives any one activity.
         */
        var mService: IOpenVPNServiceInternal? = null
    }

}
