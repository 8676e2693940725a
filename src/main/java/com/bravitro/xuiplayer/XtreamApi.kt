/*
 * Wraps a panel-style HTTP JSON API behind a single object whose base URL is re-read from
 * DnsConfig on every access, so calls made after a failover switch go to the new host. Small
 * lookups go through getJson and are parsed whole with org.json. The large live, movie and series
 * lists are read token by token through openJsonStream and handed one at a time to a sink
 * callback. authenticate is the entry point that walks through DnsConfig's base URLs and records
 * the subscription expiry on success. Playback URLs are built locally and need configured() to
 * hold.
 */
package com.bravitro.xuiplayer

import android.net.Uri
import android.util.JsonReader
import android.util.JsonToken
import java.io.InputStreamReader
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object XtreamApi {
    private val baseUrl: String
        get() = DnsConfig.current().trimEnd('/')

    /**
     * Throws IllegalArgumentException for ids of zero or below before any request is made, and
     * returns the whole get_series_info payload unparsed.
     */
    fun seriesDetails(credentials: Credentials, id: Int): JSONObject {
        require(id > 0)
        return JSONObject(getJson(credentials, "get_series_info", "series_id" to id.toString()))
    }

    fun vodDetails(credentials: Credentials, id: Int): JSONObject {
        require(id > 0)
        return JSONObject(getJson(credentials, "get_vod_info", "vod_id" to id.toString()))
    }

    fun configured(): Boolean {
        val uri = Uri.parse(baseUrl)
        return (uri.scheme.equals("https", true) || uri.scheme.equals("http", true)) &&
            !uri.host.isNullOrBlank() &&
            !uri.host!!.endsWith(".invalid") &&
            uri.userInfoCompat() == null &&
            uri.query == null &&
            uri.fragment == null
    }

    /**
     * Returns the part of the encoded authority before '@', or null when there is no '@'. For
     * "u:p@host" it yields "u:p", which makes configured() false.
     */
    private fun Uri.userInfoCompat(): String? {
        val authority = encodedAuthority
        return authority?.substringBefore('@')?.takeIf { (encodedAuthority ?: "").contains('@') }
    }

    /**
     * Builds base/player_api.php?username=…&password=…, then adds action and one extra pair when
     * they are given. With no action, the request is the bare login call used by
     * authenticateOnActiveDns.
     */
    private fun apiUrl(credentials: Credentials, action: String? = null, extra: Pair<String, String>? = null): String {
        require(configured()) { "DNS nao configurado: ajuste XUI_BASE_URL em gradle.properties." }
        val builder = Uri.parse(baseUrl).buildUpon()
            .appendPath("player_api.php")
            .appendQueryParameter("username", credentials.username)
            .appendQueryParameter("password", credentials.password)
        action?.let { builder.appendQueryParameter("action", it) }
        extra?.let { builder.appendQueryParameter(it.first, it.second) }
        return builder.build().toString()
    }

    /**
     * Any status other than exactly 200 throws, including other 2xx codes. A missing body becomes
     * an empty string, which the JSONObject and JSONArray callers then reject when they parse it.
     */
    private fun getJson(credentials: Credentials, action: String? = null, extra: Pair<String, String>? = null): String {
        val request = Request.Builder()
            .url(apiUrl(credentials, action, extra))
            .header("Accept", "application/json")
            .header("User-Agent", if (baseUrl.startsWith("http://", true)) "VLC/3.0.20 LibVLC/3.0.20" else "STARKTV-Android/0.6")
            .build()
        // use closes the response even when the status check throws.
        StarkDoh.client.newCall(request).execute().use { response ->
            if (response.code != 200) throw IllegalStateException("Servidor retornou HTTP ${response.code}.")
            return response.body?.string().orEmpty()
        }
    }

    /** Uma tentativa contra o base URL atual (usada dentro do failover). */
    private fun authenticateOnActiveDns(credentials: Credentials): Boolean {
        // The body must be a JSON object, otherwise JSONObject throws and authenticate treats that
        // as a host failure.
        val json = getJson(credentials)
        val info = JSONObject(json).optJSONObject("user_info") ?: return false
        // auth may arrive as a number, string or boolean. For example, 1 becomes "1", true becomes
        // "true", and a missing value becomes "0", which fails.
        val auth = info.opt("auth")?.toString()?.lowercase() ?: "0"
        val status = info.optString("status", "Active")
        if (auth != "1" && auth != "true") return false
        // A blank status passes, and so does a missing one through the "Active" default. Any other
        // non-blank value than Active fails.
        if (status.isNotBlank() && !status.equals("Active", ignoreCase = true)) return false
        // exp_date (epoch s) = vencimento da assinatura; vazio/0 = vitalício.
        val expSec = info.optString("exp_date", "").toLongOrNull()
        // Seconds are scaled to milliseconds before comparing with the clock. A missing, zero or
        // non-numeric exp_date counts as valid.
        val ok = expSec == null || expSec == 0L || expSec * 1000 > System.currentTimeMillis()
        if (ok) {
            // Success side effects happen only here, so a failed or expired login leaves the
            // stored expiry and DnsConfig untouched.
            StarkPlaylistExpiry.lastAuthenticatedExpiry = expSec
            DnsConfig.noteSuccessfulLogin()
        }
        return ok
    }

    /**
     * The loop ends only on success or when DnsConfig.useNext() returns false. An exception on the
     * last host is rethrown, while a plain rejection on the last host returns false.
     */
    fun authenticate(credentials: Credentials): Boolean {
        while (true) {
            try {
                if (authenticateOnActiveDns(credentials)) return true
            } catch (e: Exception) {
                if (!DnsConfig.useNext()) throw e
                continue // falha -> tenta o próximo DNS
            }
            if (!DnsConfig.useNext()) return false
        }
    }

    /**
     * Non-object entries and entries with a blank category_id are dropped, and a missing name
     * falls back to "Categoria".
     */
    fun categories(credentials: Credentials): List<XCategory> {
        val array = JSONArray(getJson(credentials, "get_live_categories"))
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("category_id", "")
            if (id.isBlank()) null else XCategory(id, item.optString("category_name", "Categoria"))
        }
    }

    /**
     * On success the caller owns both the response and the reader and must close them. On the two
     * error paths the response is closed here before throwing.
     */
    private fun openJsonStream(
        credentials: Credentials,
        action: String,
        extra: Pair<String, String>? = null
    ): Pair<Response, JsonReader> {
        val request = Request.Builder()
            .url(apiUrl(credentials, action, extra))
            .header("Accept", "application/json")
            .header("User-Agent", if (baseUrl.startsWith("http://", true)) "VLC/3.0.20 LibVLC/3.0.20" else "BraviTro-Android/0.1")
            .build()
        val response = StarkDoh.client.newCall(request).execute()
        if (response.code != 200) {
            response.close()
            throw IllegalStateException("Servidor retornou HTTP ${response.code}.")
        }
        val body = response.body
        if (body == null) {
            response.close()
            throw IllegalStateException("Resposta vazia do servidor.")
        }
        return response to JsonReader(InputStreamReader(body.byteStream(), Charsets.UTF_8).buffered(8192))
    }

    /**
     * Turns a JSON null into "" so that callers never receive null strings.
     */
    private fun JsonReader.nextStringOrEmpty(): String =
        if (peek() == JsonToken.NULL) { nextNull(); "" } else nextString()

    /**
     * Accepts numbers or numeric strings. For example, "42" gives 42, while "abc", null or an
     * object gives -1, which the stream loops then filter out as id <= 0.
     */
    private fun JsonReader.nextIntLenient(): Int = when (peek()) {
        JsonToken.NUMBER -> nextInt()
        JsonToken.STRING -> nextString().toIntOrNull() ?: -1
        else -> { skipValue(); -1 }
    }

    /**
     * Same lenient rule as nextIntLenient, but unreadable values fall back to 0.
     */
    private fun JsonReader.nextLongLenient(): Long = when (peek()) {
        JsonToken.NUMBER -> nextLong()
        JsonToken.STRING -> nextString().toLongOrNull() ?: 0L
        else -> { skipValue(); 0L }
    }

    /** Streaming parse of get_live_streams: never builds the full list in memory. */
    fun streamChannels(credentials: Credentials, sink: (XChannel) -> Unit) {
        // Each object's fields are reset per element, so a field missing from one channel never
        // inherits the previous channel's value.
        val (response, reader) = openJsonStream(credentials, "get_live_streams")
        try {
            reader.beginArray()
            while (reader.hasNext()) {
                var name = ""
                var icon = ""
                var cover = ""
                var streamId = -1
                var catId = ""
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "stream_id" -> streamId = reader.nextIntLenient()
                        "name" -> name = reader.nextStringOrEmpty()
                        "stream_icon" -> icon = reader.nextStringOrEmpty()
                        "category_id" -> catId = reader.nextStringOrEmpty()
                        "cover" -> cover = reader.nextStringOrEmpty()
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                // Entries without a positive stream_id are skipped. The icon wins over the cover
                // when it is non-blank after trimming, and the result is cut to 2000 characters.
                if (streamId > 0) {
                    val art = icon.trim().ifBlank { cover.trim() }.take(2000)
                    sink(XChannel(streamId, name.ifBlank { "Canal $streamId" }, catId, art))
                }
            }
            reader.endArray()
        } finally {
            // Closing the reader can itself throw, so that is swallowed to make sure
            // response.close() still runs.
            runCatching { reader.close() }
            response.close()
        }
    }

    fun liveUrl(credentials: Credentials, channelId: Int, extension: String): String {
        require(extension == "m3u8" || extension == "ts")
        require(channelId > 0)
        require(configured())
        return Uri.parse(baseUrl).buildUpon()
            .appendPath("live")
            .appendPath(credentials.username)
            .appendPath(credentials.password)
            .appendPath("$channelId.$extension")
            .build()
            .toString()
    }

    /**
     * Unlike categories(), only an empty id is dropped here, so a blank-but-not-empty id such as "
     * " is kept.
     */
    fun vodCategories(credentials: Credentials, series: Boolean): List<XCategory> {
        val action = if (series) "get_series_categories" else "get_vod_categories"
        val array = JSONArray(getJson(credentials, action))
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("category_id", "")
            if (id.isEmpty()) null else XCategory(id, item.optString("category_name", "Categoria"))
        }
    }

    fun streamVod(credentials: Credentials, series: Boolean, sink: (XVod) -> Unit) {
        val action = if (series) "get_series" else "get_vod_streams"
        val (response, reader) = openJsonStream(credentials, action)
        try {
            reader.beginArray()
            while (reader.hasNext()) {
                var id = -1
                var title = ""
                var cover = ""
                var category = ""
                var added = 0L
                var extension = "mp4"
                reader.beginObject()
                // When both stream_id and series_id, both stream_icon and cover, or both added and
                // last_modified are present, whichever key comes later in the object wins.
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "stream_id" -> id = reader.nextIntLenient()
                        "series_id" -> id = reader.nextIntLenient()
                        "name" -> title = reader.nextStringOrEmpty()
                        "stream_icon" -> cover = reader.nextStringOrEmpty()
                        "cover" -> cover = reader.nextStringOrEmpty()
                        "category_id" -> category = reader.nextStringOrEmpty()
                        "added" -> added = reader.nextLongLenient()
                        "last_modified" -> added = reader.nextLongLenient()
                        "container_extension" -> extension = reader.nextStringOrEmpty()
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                // Series always get an empty extension, and movies fall back to "mp4" when the
                // extension is blank.
                if (id > 0) sink(XVod(id, title.ifBlank { "Conteúdo $id" }, category, cover, added, if (series) "" else extension.ifBlank { "mp4" }, series))
            }
            reader.endArray()
        } finally {
            runCatching { reader.close() }
            response.close()
        }
    }

    fun seriesEpisodes(credentials: Credentials, seriesId: Int): List<XEpisode> {
        require(seriesId > 0)
        val info = JSONObject(getJson(credentials, "get_series_info", "series_id" to seriesId.toString()))
        // A response without an episodes object yields an empty list instead of an error.
        val episodes = info.optJSONObject("episodes") ?: return emptyList()
        val output = mutableListOf<XEpisode>()
        // Seasons sort numerically, with non-numeric keys treated as 9999. For example, keys "10",
        // "2" and "x" come out as "2", "10", "x".
        val seasons = episodes.keys().asSequence().sortedBy { it.toIntOrNull() ?: 9999 }
        for (season in seasons) {
            val seasonItems = episodes.optJSONArray(season) ?: continue
            for (index in 0 until seasonItems.length()) {
                val item = seasonItems.optJSONObject(index) ?: continue
                // Ids are read through optString, so both 7 and "7" work. Missing, non-numeric or
                // non-positive ids skip the episode.
                val id = item.optString("id", "").toIntOrNull() ?: continue
                if (id <= 0) continue
                // Missing title and episode number fall back to the 1-based position within the
                // season. For example, index 2 becomes "Episódio 3" and number 3.
                output += XEpisode(id, item.optString("title", "Episódio ${index + 1}"), season, item.optInt("episode_num", index + 1), item.optString("container_extension", "mp4"))
            }
        }
        return output
    }

    /**
     * The extension is lowercased and checked against a fixed list, with anything else becoming
     * mp4. For example, "MKV" becomes "mkv" and "flv" becomes "mp4". The path segment is "series"
     * or "movie" depending on the flag.
     */
    fun vodUrl(credentials: Credentials, id: Int, ext: String, series: Boolean): String {
        require(id > 0)
        require(configured())
        val safeExt = ext.lowercase().let { if (it in listOf("mp4", "mkv", "avi", "mov", "ts", "m3u8", "webm")) it else "mp4" }
        return Uri.parse(baseUrl).buildUpon()
            .appendPath(if (series) "series" else "movie")
            .appendPath(credentials.username)
            .appendPath(credentials.password)
            .appendPath("$id.$safeExt")
            .build()
            .toString()
    }
}
