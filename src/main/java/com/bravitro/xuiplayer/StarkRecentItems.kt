/*
 * Keeps a per-section list of recently seen ids in SharedPreferences, stored under a key derived
 * from a hash of the current account scope so each list or login gets its own history. record
 * loads the current entries, moves the id to the front with a fresh timestamp and saves at most
 * MAX_ITEMS; list reads through the same load path. When the current key is empty, load falls back
 * to keys built from older account-scope strings and to the unscoped legacy key, and copies the
 * first hit into the current key. clear removes the current key and every fallback key so migrated
 * history does not come back.
 */
package com.bravitro.xuiplayer

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object StarkRecentItems {
    const val SECTION_MOVIES = "movies"
    const val SECTION_SERIES = "series"
    const val SECTION_LIVE = "live"
    const val MAX_ITEMS = 20
    private const val PREFS = "stark_recent_v1"

    data class Entry(val id: Int, val seenAt: Long)

    /**
     * An active list takes priority over the session. Any exception, or having neither, yields the
     * same fixed fallback string, so all those states share one history.
     */
    private fun scope(context: Context): String {
        return runCatching {
            val activeList = AppSession.activeList(context)
            val session = AppSession.get(context)
            when {
                activeList != null -> "id:${activeList.id}"
                session != null -> "${session.username}|${AppSession.normalizeDns(DnsConfig.current())}"
                else -> "sem-lista"
            }
        }.getOrDefault("sem-lista")
    }

    /**
     * The scope's hashCode is printed as unsigned hex. For example, a hashCode of -1 becomes
     * "ffffffff", giving "recent_ffffffff_movies".
     */
    private fun key(context: Context, section: String) = "recent_${scope(context).hashCode().toUInt().toString(16)}_$section"
    private fun legacyKey(section: String) = "recent_$section"

    /**
     * Builds username|dns variants, both lowercased-raw and normalized, for the list and for the
     * session. distinct drops a variant when normalizing did not change it. If something throws
     * partway through, the scopes gathered so far are still returned.
     */
    private fun accountScopes(context: Context): List<String> {
        val scopes = mutableListOf<String>()
        runCatching {
            val activeList = AppSession.activeList(context)
            val session = AppSession.get(context)
            if (activeList != null) {
                scopes += "${activeList.username}|${activeList.dns.lowercase()}"
                scopes += "${activeList.username}|${AppSession.normalizeDns(activeList.dns)}"
            }
            if (session != null) {
                scopes += "${session.username}|${DnsConfig.current().lowercase()}"
                scopes += "${session.username}|${AppSession.normalizeDns(DnsConfig.current())}"
            }
        }
        return scopes.distinct()
    }

    /**
     * The order is account-scope keys first, then the legacy key. load takes the first one that
     * holds a value.
     */
    private fun candidateKeys(context: Context, section: String): List<String> {
        val current = key(context, section)
        val keys = accountScopes(context)
            .map { "recent_${it.hashCode().toUInt().toString(16)}_$section" }
            .filterNot { it == current }
            .toMutableList()
        runCatching {
            // Chave antiga, sem escopo de conta: só é considerada quando existe uma única lista.
            if (AppSession.lists(context).size == 1) keys += legacyKey(section)
        }
        return keys
    }

    /**
     * Non-positive ids are rejected. An existing id is removed before prepending, so it appears
     * once, at the front: [5,3,7] plus 3 becomes [3,5,7].
     */
    fun record(context: Context, section: String, id: Int): Boolean {
        if (id <= 0) return false
        val current = load(context, section).filterNot { it.id == id }
        return save(
            context,
            section,
            (listOf(Entry(id, System.currentTimeMillis())) + current).take(MAX_ITEMS)
        )
    }

    fun list(context: Context, section: String): List<Entry> = load(context, section).take(MAX_ITEMS)

    fun clear(context: Context, section: String): Boolean {
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(key(context, section))
        candidateKeys(context, section).forEach { editor.remove(it) }
        // commit writes synchronously, so the result reports whether the removals were stored.
        return editor.commit()
    }

    private fun load(context: Context, section: String): List<Entry> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var raw = prefs.getString(key(context, section), null)
        if (raw == null) {
            val candidateRaw = candidateKeys(context, section).firstNotNullOfOrNull { candidate ->
                prefs.getString(candidate, null)
            }
            if (candidateRaw != null) {
                raw = candidateRaw
                // The copy is written asynchronously, and the candidate key is left in place.
                prefs.edit().putString(key(context, section), candidateRaw).apply()
            }
        }
        val json = raw ?: return emptyList()
        return runCatching {
            val array = JSONArray(json)
            buildList {
                for (i in 0 until array.length()) {
                    // Non-object elements and entries with a missing or non-positive id are
                    // skipped. A missing "t" becomes 0. Malformed JSON yields an empty list.
                    val obj = array.optJSONObject(i) ?: continue
                    val id = obj.optInt("id", -1)
                    if (id > 0) add(Entry(id, obj.optLong("t", 0)))
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun save(context: Context, section: String, entries: List<Entry>): Boolean {
        // Returns false if building the JSON throws or the synchronous commit fails.
        return runCatching {
            val array = JSONArray()
            entries.forEach { array.put(JSONObject().put("id", it.id).put("t", it.seenAt)) }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(key(context, section), array.toString())
                .commit()
        }.getOrDefault(false)
    }
}
