/*
 * The VPN profile that the control plane assigns to this device. saveFromJson keeps the assigned
 * profile (or forgets it when the reply carries none); config reads it back, or null when no
 * complete profile is stored.
 */
package com.bravitro.xuiplayer

import android.content.Context
import org.json.JSONObject

object StarkVpn {
    private const val PREFS = "stark_vpn"

    data class Config(val name: String, val ovpn: String, val username: String, val password: String)

    fun config(ctx: Context): Config? {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("config", null) ?: return null
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val ovpn = o.optString("config")
        if (ovpn.isBlank()) return null
        return Config(o.optString("name", "VPN").ifBlank { "VPN" }, ovpn, o.optString("username"), o.optString("password"))
    }

    fun saveFromJson(ctx: Context, vpn: JSONObject?) {
        val editor = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        if (vpn == null || vpn.optString("config").isBlank()) editor.remove("config") else editor.putString("config", vpn.toString())
        editor.apply()
    }
}
