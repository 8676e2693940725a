package com.bravitro.xuiplayer

import android.content.Context
import android.net.Uri
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

object DnsConfig {
    private const val PREFS = "bravitro_dns_settings"
    private const val DefaultDnsUrl = "https://primary-dns.example"

    @Volatile private var loaded = false
    @Volatile private var panelAvailable: Boolean? = null
    @Volatile private var primary: String = DefaultDnsUrl
    @Volatile private var backup: String? = null
    @Volatile private var third: String? = null
    @Volatile private var preferred: String? = null
    @Volatile private var dnsList: List<DnsEntry> = emptyList()
    data class DnsEntry(val url: String, val name: String)
    @Volatile private var active: String = primary
    private var appContext: Context? = null

    private fun canonical(value: String?): String? {
        if (value.isNullOrBlank() || value.length > 240) return null
        return runCatching {
            val uri = Uri.parse(value.trim())
            val host = uri.host ?: return@runCatching null
            val authority = uri.encodedAuthority ?: return@runCatching null
            if (!uri.scheme.equals("https", true) && !uri.scheme.equals("http", true)) {
                return@runCatching null
            }
            if (host.isBlank() || !host.contains('.') || host.endsWith(".invalid")) {
                return@runCatching null
            }
            if (authority.contains('@') || uri.query != null || uri.fragment != null
                || uri.path?.contains("..") == true || uri.port > 65_535
            ) {
                return@runCatching null
            }
            uri.toString()
        }.getOrNull()
    }

    private fun parseDnsList(raw: String?): List<DnsEntry> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { index ->
                arr.optJSONObject(index)?.let { entry ->
                    val url = canonical(entry.optString(""))
                    if (url == null) null
                    else DnsEntry(url, entry.optString("").trim())
                }
            }.distinctBy { it.url }
        }.getOrDefault(emptyList())
    }

    private fun dnsListJson(list: List<DnsEntry>): String =
        JSONArray().apply {
            list.forEach { entry ->
                put(JSONObject().apply {
                    put("", entry.url)
                    put("", entry.name)
                })
            }
        }.toString()

    private fun parsePanelDnsList(json: JSONObject): List<DnsEntry> {
        val arr = json.optJSONArray("dns_list") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { index ->
            arr.optJSONObject(index)?.let { entry ->
                val url = canonical(entry.optString("url")) ?: return@let null
                DnsEntry(url, entry.optString("name").trim())
            }
        }.distinctBy { it.url }
    }

    private fun init(context: Context) {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            appContext = context.applicationContext
            primary = canonical(prefs.getString("primary", null))
                ?: canonical(DefaultDnsUrl)
                ?: ""
            backup = canonical(prefs.getString("backup", null))
            third = canonical(prefs.getString("third", null))
            preferred = canonical(prefs.getString("preferred", null))
            dnsList = parseDnsList(prefs.getString("dns_list", null))
            active = orderedCandidates().firstOrNull() ?: primary
            loaded = true
        }
    }

    fun configured(context: Context): Boolean {
        init(context)
        return primary.isNotBlank()
    }

    @Synchronized
    fun current(): String = active

    @Synchronized
    fun orderedCandidates(): List<String> {
        val base = if (dnsList.isNotEmpty()) {
            dnsList.map { it.url }
        } else {
            listOfNotNull(primary.takeIf(String::isNotBlank), backup, third).distinct()
        }
        val favored = preferred ?: return base
        return if (favored in base) {
            listOf(favored) + base.filter { it != favored }
        } else {
            base
        }
    }

    @Synchronized
    fun nameFor(url: String?): String? {
        val canonicalUrl = canonical(url) ?: return null
        return dnsList.firstOrNull { it.url == canonicalUrl }?.name?.takeIf { it.isNotBlank() }
    }

    @Synchronized
    fun preferredDns(): String? = preferred

    @Synchronized
    fun useDns(url: String): Boolean {
        val requested = url.trim()
        val match = orderedCandidates().firstOrNull {
            it.equals(requested, ignoreCase = true)
        } ?: return false
        active = match
        return true
    }

    @Synchronized
    fun resetActive() {
        active = orderedCandidates().firstOrNull() ?: primary
    }

    @Synchronized
    fun useNext(): Boolean {
        val candidates = orderedCandidates()
        val index = candidates.indexOf(active)
        if (index < 0 || index + 1 >= candidates.size) return false
        active = candidates[index + 1]
        return true
    }

    @Synchronized
    fun useBackup(): Boolean = useNext()

    @Synchronized
    fun noteSuccessfulLogin() {
        val confirmed = canonical(active) ?: return
        preferred = confirmed
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString("preferred", confirmed)
            ?.apply()
    }

    fun applyRescueIfNeeded(context: Context): Boolean {
        if (panelAvailable != false) return false
        val manifest = StarkRescueMonitor.validCachedRescue(context) ?: return false
        val nextPrimary = canonical(manifest.primaryDns) ?: return false
        val nextBackup = canonical(manifest.backupDns)?.takeIf { it != nextPrimary }
        init(context)
        synchronized(this) {
            if (panelAvailable != false) return false
            if (primary == nextPrimary && backup == nextBackup) return true
            val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("primary", nextPrimary)
                .putString("backup", nextBackup)
                .putLong("rescue_revision_applied", manifest.revision)
                .commit()
            if (!saved) return false
            primary = nextPrimary
            backup = nextBackup
            active = primary
        }
        Log.i("StarkRescue", "DNS de contingencia aplicado; revisao=${manifest.revision}")
        return true
    }

    fun refresh(context: Context) {
        init(context)
        panelAvailable = null
        for (raw in listOf(StarkControlPlane.url(StarkControlPlane.CONFIG_URL))) {
            val uri = Uri.parse(raw)
            if (!uri.scheme.equals("https", true)) continue
            val host = uri.host ?: continue
            if (host.isBlank()) continue
            val connection = (runCatching { URL(raw).openConnection() as HttpsURLConnection }
                .getOrNull() ?: continue)
            try {
                if (fetchPanel(context, connection)) return
            } catch (_: Exception) {
                // Fall through to the next discovery URL.
            } finally {
                connection.disconnect()
            }
        }
        panelAvailable = false
        applyRescueIfNeeded(context)
    }

    // Reads the panel config; returns true once it has been stored and applied.
    private fun fetchPanel(context: Context, connection: HttpsURLConnection): Boolean {
        connection.connectTimeout = 3_000
        connection.readTimeout = 3_000
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        StarkUpdateTls.configure(connection)
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
        val body = connection.inputStream.bufferedReader().use { it.readText().take(4097) }
        if (body.length > 4096) return false
        val json = JSONObject(body)
        if (json.optInt("version", -1) < 1 || !json.optBoolean("configured", true)) return false
        val entries = parsePanelDnsList(json)
        val nextPrimary = if (entries.isNotEmpty()) {
            entries.first().url
        } else {
            canonical(json.optString("primary_dns")) ?: return false
        }
        val nextBackup = if (entries.isNotEmpty()) {
            entries.getOrNull(1)?.url
        } else {
            canonical(json.optString("backup_dns"))?.takeIf { it != nextPrimary }
        }
        val nextThird = if (entries.isNotEmpty()) {
            entries.getOrNull(2)?.url
        } else {
            canonical(json.optString("third_dns"))?.takeIf { it != nextPrimary && it != nextBackup }
        }
        synchronized(this) {
            val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("primary", nextPrimary)
                .putString("backup", nextBackup)
                .putString("third", nextThird)
                .putString("dns_list", dnsListJson(entries))
            val candidateSet = entries.map { it.url }.distinct().ifEmpty {
                listOfNotNull(nextPrimary, nextBackup, nextThird).distinct()
            }
            val nextPreferred = preferred?.takeIf { it in candidateSet }
            if (nextPreferred == null) saved.remove("preferred") else saved.putString("preferred", nextPreferred)
            saved.apply()
            val changed = nextPrimary != primary || nextBackup != backup ||
                nextThird != third || nextPreferred != preferred || entries != dnsList
            primary = nextPrimary
            backup = nextBackup
            third = nextThird
            preferred = nextPreferred
            dnsList = entries
            if (changed) {
                active = orderedCandidates().firstOrNull() ?: primary
            }
            panelAvailable = true
        }
        return true
    }
}
