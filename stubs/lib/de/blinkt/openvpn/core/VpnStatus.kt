// Stand-in for the de.blinkt.openvpn engine (not served): the state and byte counts the engine
// reports, handed to every listener.
package de.blinkt.openvpn.core

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

object VpnStatus {
    interface StateListener {
        fun updateState(state: String, logmessage: String, localizedResId: Int, level: ConnectionStatus)
        fun setConnectedVPN(uuid: String?)
    }

    interface ByteCountListener {
        fun updateByteCount(bytesIn: Long, bytesOut: Long, diffIn: Long, diffOut: Long)
    }

    private val stateListeners = CopyOnWriteArrayList<StateListener>()
    private val byteListeners = CopyOnWriteArrayList<ByteCountListener>()

    @Volatile
    var lastState: String = "NOPROCESS"
        private set
    private var lastIn = 0L
    private var lastOut = 0L

    fun addStateListener(listener: StateListener) {
        // A new listener gets the last state with an empty message, while the engine also repeats
        // the last message.
        if (stateListeners.addIfAbsent(listener)) listener.updateState(lastState, "", 0, ConnectionStatus.UNKNOWN_LEVEL)
    }

    fun removeStateListener(listener: StateListener) {
        stateListeners.remove(listener)
    }

    fun addByteCountListener(listener: ByteCountListener) {
        if (byteListeners.addIfAbsent(listener)) listener.updateByteCount(lastIn, lastOut, 0, 0)
    }

    fun removeByteCountListener(listener: ByteCountListener) {
        byteListeners.remove(listener)
    }

    fun updateStateString(state: String, message: String) {
        lastState = state
        // Every state is sent with resource id 0 and UNKNOWN_LEVEL, while the engine derives both
        // from the state name.
        stateListeners.forEach { it.updateState(state, message, 0, ConnectionStatus.UNKNOWN_LEVEL) }
    }

    fun updateByteCount(bytesIn: Long, bytesOut: Long) {
        val diffIn = bytesIn - lastIn
        val diffOut = bytesOut - lastOut
        lastIn = bytesIn
        lastOut = bytesOut
        byteListeners.forEach { it.updateByteCount(bytesIn, bytesOut, diffIn, diffOut) }
    }

    fun logException(e: Exception) {
        Log.e("VpnStatus", "VPN error", e)
    }
}
