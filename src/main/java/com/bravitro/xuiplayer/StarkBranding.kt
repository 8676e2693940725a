/*
 * Applies the BraviTro look to the login and home screens and keeps the home status and VPN
 * controls current. applyClassicOrientationLock keeps TV screens in landscape and reports true
 * when it had to change orientation, so the caller stops and lets the activity be recreated.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.widget.TextView
import android.widget.Toast
import de.blinkt.openvpn.core.ConnectionStatus
import kotlin.jvm.internal.Ref

object StarkBranding {
    /**
     * Sets the window title to the app name and paints the whole decor view in the shared
     * background colour.
     */
    fun login(activity: Activity) {
        activity.title = activity.getString(R.string.app_name)
        activity.window.decorView.setBackgroundColor(AppUi.BACKGROUND)
    }

    fun home(activity: Activity) {
        // Home gets the login look first, then a status refresh.
        login(activity)
        refreshHome(activity)
    }

    /**
     * Only a HomeActivity is refreshed; any other activity is left as it is.
     */
    fun refreshHome(activity: Activity) {
        (activity as? HomeActivity)?.refreshStatus()
    }

    fun applyClassicOrientationLock(activity: Activity): Boolean {
        if (!AppUi.isTelevision(activity)) return false
        // An existing landscape request means the lock is already in place, so the caller carries
        // on.
        if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) return false
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Example: a TV in portrait gets true. One already in landscape gets the new request but
        // false, since no recreation is due.
        return activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    fun refreshVpn(
        cfg: StarkVpn.Config,
        vpnValue: TextView,
        vpnButton: TextView,
        errorShown: Ref.BooleanRef,
        activity: Activity,
        level: ConnectionStatus?,
    ) {
        // errorShown persists between calls, so the failure toast appears once per run of
        // failures. Only a connected state rearms it; connecting states leave it alone. Any other
        // level, null included, shows the VPN as off.
        when (level) {
            ConnectionStatus.LEVEL_CONNECTED -> {
                vpnValue.text = "${cfg.name} • Conectada"; vpnButton.text = "Desligar VPN"
                errorShown.element = false
            }
            ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED -> {
                vpnValue.text = "${cfg.name} • Conectando…"; vpnButton.text = "Desligar VPN"
            }
            ConnectionStatus.LEVEL_AUTH_FAILED -> {
                vpnValue.text = "${cfg.name} • Falha na autenticação"; vpnButton.text = "Ligar VPN"
                if (!errorShown.element) {
                    errorShown.element = true
                    Toast.makeText(activity, "Não foi possível ligar a VPN", Toast.LENGTH_LONG).show()
                }
            }
            else -> { vpnValue.text = "${cfg.name} • Desligada"; vpnButton.text = "Ligar VPN" }
        }
    }
}
