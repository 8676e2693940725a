/*
 * Lists control endpoints: the fixed config URL first, then any valid cached rescue control URL,
 * with nulls and duplicates removed.
 */
package com.bravitro.xuiplayer

import android.content.Context

object StarkControlPlane {
    fun endpoints(context: Context): List<String> =
        listOf(CONFIG_URL, StarkRescueMonitor.validCachedRescue(context)?.controlUrl)
            .filterNotNull().distinct()

    const val CONFIG_URL: String = "https://203.0.113.10:18443/v1/config.json"
}
