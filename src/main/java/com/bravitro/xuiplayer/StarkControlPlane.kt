/*
 * Lists control endpoints: the fixed config URL first, then any valid cached rescue control URL,
 * with nulls and duplicates removed.
 */
package com.bravitro.xuiplayer

import android.content.Context

object StarkControlPlane {
    fun endpoints(context: Context): List<String> =
        listOf(url(CONFIG_URL), StarkRescueMonitor.validCachedRescue(context)?.controlUrl)
            .filterNotNull().distinct()

    const val CONFIG_URL: String = "https://203.0.113.10:18443/v1/config.json"

    /**
     * The system property xuiplayer.control_plane (for example https://127.0.0.1:18443) replaces
     * the fixed control-plane origin in [fixed]; without it the fixed address stays.
     */
    fun url(fixed: String): String {
        val base = System.getProperty("xuiplayer.control_plane")?.trim()?.trimEnd('/')
        if (base.isNullOrEmpty()) return fixed
        return fixed.replace(CONFIG_URL.removeSuffix("/v1/config.json"), base)
    }
}
