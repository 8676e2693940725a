/*
 * Looks up a poster, backdrop and synopsis for a movie or series title through TMDB's search API.
 * lookup first cleans the title with cleanTitle, then checks an in-memory cache keyed by kind and
 * lowercased title. On a cache miss it runs search on one background thread, and search tries a
 * Portuguese query before an English one. Every outcome, including cache hits and refusals,
 * reaches the callback through the main looper. Only non-null results are cached, so a title that
 * fails or finds nothing is queried again on the next call.
 */
package com.bravitro.xuiplayer

import android.os.Handler
import android.os.Looper
import java.net.URLEncoder
import java.util.Collections
import java.util.concurrent.Executors
import okhttp3.Request
import org.json.JSONObject

/**
 * TMDB OPCIONAL (cliente direto, api.themoviedb.org).
 * Ativo se houver chave em TMDB_KEY. Sem chave, é no-op e o callback recebe null.
 * Best-effort: erros dão null.
 */
object StarkTmdb {
    // Vazia = desativado. Mete a tua chave para ativar.
    private const val TMDB_KEY = ""

    /**
     * Empty strings mark a missing poster or backdrop; searchOnce only builds a Result when at
     * least one of the three fields is non-blank.
     */
    data class Result(val posterUrl: String, val backdropUrl: String, val overview: String)

    /**
     * A single thread runs queued lookups one at a time, in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Synchronized because the executor thread writes entries while the calling thread reads them;
     * entries are never evicted.
     */
    private val cache = Collections.synchronizedMap(LinkedHashMap<String, Result>())

    fun isAvailable() = TMDB_KEY.isNotBlank()

    // Tira tags entre colchetes/parênteses e tags finais (qualidade, idioma) do título.
    fun cleanTitle(raw: String): String {
        var s = raw.trim()
        s = s.replace(Regex("\\[[^\\]]*\\]"), " ")
        /**
         * The lookahead skips a parenthesised four-digit year; that case is removed separately on
         * the next line.
         */
        s = s.replace(Regex("\\((?!\\d{4}\\))[^)]*\\)"), " ")
        s = s.replace(Regex("\\(\\d{4}\\)"), " ")  // remove ANO ENTRE PARÊNTESES
        val trailing = setOf("dual","fhd","uhd","hd","sd","4k","hdr","hdtv","web-dl","webdl",
            "bluray","legendado","dublado","nacional","cm","ac","pt","br","portugues","português")
        val parts = s.split(Regex("\\s+")).filter { it.isNotBlank() }.toMutableList()
        /**
         * Example: "Dune [4K] (2021) Dual HD" leaves [Dune, Dual, HD] after the regexes; HD and
         * then Dual are popped, giving "Dune". Only trailing words are stripped, and surrounding
         * punctuation is ignored when comparing.
         */
        while (parts.isNotEmpty() && parts.last().lowercase().trim('.', ',', '-', '_') in trailing) {
            parts.removeAt(parts.size - 1)
        }
        return parts.joinToString(" ").replace(Regex("\\s+"), " ").trim()
    }

    fun lookup(title: String, series: Boolean, callback: (Result?) -> Unit) {
        val cleaned = cleanTitle(title)
        val key = (if (series) "tv:" else "movie:") + cleaned.lowercase()
        // A cache hit is still posted rather than called directly, so the callback always runs
        // later on the main thread.
        cache[key]?.let { mainHandler.post { callback(it) }; return }
        if (!isAvailable() || cleaned.isBlank()) { mainHandler.post { callback(null) }; return }
        executor.execute {
            // Network and JSON exceptions become null.
            val result = runCatching { search(cleaned, series) }.getOrNull()
            if (result != null) cache[key] = result
            mainHandler.post { callback(result) }
        }
    }

    private fun search(title: String, series: Boolean): Result? {
        val kind = if (series) "tv" else "movie"
        // 1) tenta em PT-PT; 2) se vier sem sinopse/poster, refaz em inglês.
        val pt = searchOnce(title, kind, "pt-PT")
        // A result with only a backdrop still triggers the English retry.
        if (pt != null && (pt.overview.isNotBlank() || pt.posterUrl.isNotBlank())) return pt
        return searchOnce(title, kind, "en-US")
    }

    private fun searchOnce(title: String, kind: String, lang: String): Result? {
        val q = URLEncoder.encode(title, "UTF-8")
        // The key is URL-encoded as well as the query.
        val url = "https://api.themoviedb.org/3/search/$kind?api_key=" + URLEncoder.encode(TMDB_KEY, "UTF-8") +
            "&query=$q&language=$lang&page=1&include_adult=true"
        val req = Request.Builder().url(url).header("Accept", "application/json")
            .header("User-Agent", "STARKTV-Android/0.6").build()
        StarkDoh.client.newCall(req).execute().use { resp ->
            if (resp.code != 200) return null
            val body = resp.body?.string() ?: return null
            val arr = JSONObject(body).optJSONArray("results") ?: return null
            if (arr.length() == 0) return null
            // Only the first search hit is used.
            val top = arr.optJSONObject(0) ?: return null
            val poster = top.optString("poster_path").let { if (it.isBlank()) "" else "https://image.tmdb.org/t/p/w500$it" }
            val backdrop = top.optString("backdrop_path").let { if (it.isBlank()) "" else "https://image.tmdb.org/t/p/w780$it" }
            val overview = top.optString("overview").trim()
            if (poster.isBlank() && backdrop.isBlank() && overview.isBlank()) return null
            return Result(poster, backdrop, overview)
        }
    }
}
