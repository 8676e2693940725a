/*
 * Stand-in for the OpenVPN library's VpnStatus: keeps the last state and level and reports each
 * change to the registered state listeners. There is no tunnel device here; connect and
 * disconnect only walk the states a real connection reports.
 */
package de.blinkt.openvpn.core

import android.content.Intent

object VpnStatus {
    interface StateListener {
        fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?)
        fun setConnectedVPN(uuid: String?)
    }

    private val listeners = mutableListOf<StateListener>()
    var lastLevel: ConnectionStatus = ConnectionStatus.LEVEL_NOTCONNECTED
        private set
    var lastState: String = "NOPROCESS"
        private set

    @Synchronized
    fun addStateListener(listener: StateListener) {
        if (listener in listeners) return
        listeners += listener
        listener.updateState(lastState, "", 0, lastLevel, null)
    }

    @Synchronized
    fun removeStateListener(listener: StateListener) { listeners -= listener }

    fun isVPNActive(): Boolean = lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && lastLevel != ConnectionStatus.LEVEL_AUTH_FAILED

    @Synchronized
    fun updateStateString(state: String, msg: String, resId: Int, level: ConnectionStatus) {
        lastState = state
        lastLevel = level
        listeners.toList().forEach { it.updateState(state, msg, resId, level, null) }
    }

    /** Starts the named profile: reports connecting, then connected. */
    fun connect(profileName: String) {
        updateStateString("CONNECTING", profileName, 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
        updateStateString("CONNECTED", profileName, 0, ConnectionStatus.LEVEL_CONNECTED)
    }

    fun disconnect() {
        updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
    }
}
