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

    fun remember(a: Activity, id: Int, payload: JSONObject) {
        // Without a session nothing is stored, so any earlier entry stays in place.
        val c = AppSession.get(a) ?: return
        // Cached payload is only valid for the same server and user
        lastScope = DnsConfig.current() + "|" + c.username
        lastSeriesId = id; lastSeries = payload
    }

    fun remembered(a: Activity, id: Int): JSONObject? {
        val c = AppSession.get(a) ?: return null
        return if (lastSeriesId == id && lastScope == DnsConfig.current() + "|" + c.username) lastSeries else null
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
        for (o in containers) for (k in keys) {
            val v = o.opt(k)
            if (v == null || v == JSONObject.NULL || v is JSONArray || v is JSONObject) continue
            val t = first(v.toString()); if (t.isNotBlank()) return t
        }
        return ""
    }

    fun image(containers: Array<JSONObject>, keys: Array<String>): String {
        for (o in containers) for (k in keys) {
            // An array, or a string holding a JSON array, yields its first element.
            val raw = when (val v = o.opt(k)) {
                is JSONArray -> if (v.length() > 0) v.optString(0) else ""
                is String -> if (v.startsWith("[")) runCatching { JSONArray(v).optString(0) }.getOrDefault("") else v
                else -> ""
            }.trim()
            val uri = runCatching { Uri.parse(raw) }.getOrNull()
            // Only http or https URLs with a host are accepted.
            if (uri != null && uri.scheme in listOf("https", "http") && !uri.host.isNullOrBlank()) return raw
        }
        return ""
    }

    fun trailer(raw: String): String {
        val v = raw.trim()
        // An 11-character value of letters, digits, _ or - is treated as a bare YouTube video id.
        if (v.matches(Regex("^[a-zA-Z0-9_-]{11}$"))) return "https://www.youtube.com/watch?v=$v"
        val u = runCatching { Uri.parse(v) }.getOrNull() ?: return ""
        val h = u.host.orEmpty().lowercase(Locale.ROOT)
        // Only https links on youtube.com, its subdomains or youtu.be pass.
        return if (u.scheme == "https" && (h == "youtube.com" || h.endsWith(".youtube.com") || h == "youtu.be")) v else ""
    }

    /**
     * stamp is in seconds; values below the cutoff yield an empty string.
     */
    fun date(stamp: Long): String = if (stamp < 946684800L) "" else runCatching {
        SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(stamp * 1000L))
    }.getOrDefault("")
}
