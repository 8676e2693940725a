/*
 * Caches one series payload per server and user, and turns loosely typed JSON values into display
 * text, image URLs, trailer links and dates. remember and remembered share a single slot keyed by
 * series id plus a scope built from DnsConfig.current() and the session username, so switching
 * server or user makes lookups return null. The helpers return an empty string when nothing usable
 * is found.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object StarkRichData {
    /**
     * Single-entry cache: each remember call overwrites the previous series.
     */
    private var lastSeriesId = -1
    private var lastSeries: JSONObject? = null
    private var lastScope = ""

    fun remember(activity: Activity, id: Int, payload: JSONObject) {
        // Without a session nothing is stored, so any earlier entry stays in place.
        val credentials = AppSession.get(activity) ?: return
        // Cached payload is only valid for the same server and user
        lastScope = DnsConfig.current() + "|" + credentials.username
        lastSeriesId = id; lastSeries = payload
    }

    fun remembered(activity: Activity, id: Int): JSONObject? {
        val credentials = AppSession.get(activity) ?: return null
        return if (lastSeriesId == id && lastScope == DnsConfig.current() + "|" + credentials.username) lastSeries else null
    }

    // First value that still has content after stripping tags and basic entities
    fun first(vararg values: String?): String = values.asSequence()
        .mapNotNull { it?.replace(Regex("<[^>]*>"), "")?.replace("&amp;", "&")?.replace("&quot;", "\"")?.trim() }
        .firstOrNull { it.isNotBlank() && it != "0" && it != "00:00:00" && !it.equals("null", true) }?.take(2500) ?: ""

    /**
     * Containers are tried in order, and keys in order within each, so a.name = "0" is rejected by
     * first and the search moves on to a's next key, then to b.
     */
    fun field(containers: Array<JSONObject>, keys: Array<String>): String {
        for (container in containers) for (key in keys) {
            val value = container.opt(key)
            if (value == null || value == JSONObject.NULL || value is JSONArray || value is JSONObject) continue
            val text = first(value.toString()); if (text.isNotBlank()) return text
        }
        return ""
    }

    fun image(containers: Array<JSONObject>, keys: Array<String>): String {
        for (container in containers) for (key in keys) {
            // An array, or a string holding a JSON array, yields its first element.
            val raw = when (val value = container.opt(key)) {
                is JSONArray -> if (value.length() > 0) value.optString(0) else ""
                is String -> if (value.startsWith("[")) runCatching { JSONArray(value).optString(0) }.getOrDefault("") else value
                else -> ""
            }.trim()
            val uri = runCatching { Uri.parse(raw) }.getOrNull()
            // Only http or https URLs with a host are accepted.
            if (uri != null && uri.scheme in listOf("https", "http") && !uri.host.isNullOrBlank()) return raw
        }
        return ""
    }

    fun trailer(raw: String): String {
        val value = raw.trim()
        // An 11-character value of letters, digits, _ or - is treated as a bare YouTube video id.
        if (value.matches(Regex("^[a-zA-Z0-9_-]{11}$"))) return "https://www.youtube.com/watch?v=$value"
        val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return ""
        val host = uri.host.orEmpty().lowercase(Locale.ROOT)
        // Only https links on youtube.com, its subdomains or youtu.be pass.
        return if (uri.scheme == "https" && (host == "youtube.com" || host.endsWith(".youtube.com") || host == "youtu.be")) value else ""
    }

    /**
     * stamp is in seconds; values below the cutoff yield an empty string.
     */
    fun date(stamp: Long): String = if (stamp < 946684800L) "" else runCatching {
        SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(stamp * 1000L))
    }.getOrDefault("")
}
