/*
 * Forwards OpenVPN state changes to StarkBranding.refreshVpn with the connection level, so the VPN
 * label and button follow the connection, sharing one error-shown flag across updates.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus
import kotlin.jvm.internal.Ref

class VpnStateListener(
    private val activity: Activity,
    private val vpnCfg: StarkVpn.Config,
    private val vpnValue: TextView,
    private val vpnButton: TextView,
    private val vpnErrorShown: Ref.BooleanRef,
) : VpnStatus.StateListener {
    override fun updateState(
        state: String?,
        logmessage: String?,
        localizedResId: Int,
        level: ConnectionStatus?,
        intent: Intent?,
    ) {
        // State callbacks can arrive off the main thread, so the view update is posted to the UI
        // thread.
        activity.runOnUiThread {
            StarkBranding.refreshVpn(vpnCfg, vpnValue, vpnButton, vpnErrorShown, activity, level)
        }
    }

    override fun setConnectedVPN(uuid: String?) {}
}
