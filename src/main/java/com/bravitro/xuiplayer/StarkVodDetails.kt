/*
 * Builds and shows a details dialog for one VOD item, filling it first from the item itself and
 * then from a details JSON object. show assembles the view tree and shows the dialog. It then
 * either renders a cached JSON object at once or hands loadDetails to the given executor.
 * loadDetails fetches series or movie details off the UI thread, then switches back to the UI
 * thread, stores the result in the shared cache under a type-and-id key and calls renderDetails.
 * renderDetails reads each field by trying several key names across the info, movie_data and
 * top-level objects.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService

import org.json.JSONArray
import org.json.JSONObject

object StarkVodDetails {
    private const val ink = 0xFFFFFFFF.toInt()
    private const val muted = 0xFFE2D8F1.toInt()
    private const val accent = 0xFFBBA7EA.toInt()

    private fun dp(activity: Activity, value: Int): Int = StarkVisual.dp(activity, value)

    /**
     * Makes a vertically centred label in the ink colour; callers change colour, gravity or
     * padding afterwards, as facts and plot do.
     */
    private fun text(
        activity: Activity,
        value: String,
        size: Float,
        bold: Boolean = false
    ): TextView = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(ink)
        gravity = Gravity.CENTER_VERTICAL
        if (bold) setTypeface(null, Typeface.BOLD)
    }

    /**
     * Turns a raw field into display text: strips anything between angle brackets, decodes three
     * HTML entities, trims, maps the words null or undefined (any case) to empty, and caps the
     * result at 2200 characters; e.g. "<b>Tom &amp; Jerry</b> " becomes "Tom & Jerry".
     */
    private fun clean(value: String?): String {
        if (value == null) return ""
        return value.replace(Regex("<[^>]*>"), "")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .trim()
            .takeIf { !it.equals("null", true) && !it.equals("undefined", true) }
            .orEmpty()
            .take(2200)
    }

    /**
     * Returns the first non-blank cleaned value, checking info, then data, then root, and within
     * each source the names in order, so a later name in info still wins over an earlier name in
     * data; it returns empty when nothing matches.
     */
    private fun first(root: JSONObject, info: JSONObject, data: JSONObject, vararg names: String): String {
        for (source in listOf(info, data, root)) {
            for (name in names) {
                val value = source.opt(name)
                // Nested objects, arrays and JSON null are skipped rather than printed as raw
                // JSON.
                if (value == null || value == JSONObject.NULL || value is JSONObject || value is JSONArray) continue
                val text = clean(value.toString())
                if (text.isNotBlank()) return text
            }
        }
        return ""
    }

    private fun imageFrom(root: JSONObject, info: JSONObject, data: JSONObject, vararg names: String): String {
        for (source in listOf(info, data, root)) {
            for (name in names) {
                val value = source.opt(name) ?: continue
                val raw = when (value) {
                    is JSONArray -> if (value.length() > 0) value.optString(0) else ""
                    is String -> if (value.startsWith("[")) runCatching { JSONArray(value).optString(0) }.getOrDefault("") else value
                    else -> ""
                }.trim()
                if (raw.startsWith("https://") || raw.startsWith("http://")) return raw
            }
        }
        return ""
    }

    /**
     * added is read as seconds, hence the multiplication by 1000 for Date; values at or below the
     * cutoff, including zero and negatives, give empty, so no Adicionado line appears.
     */
    private fun dateAdded(item: XVod): String {
        if (item.added <= 946684800L) return ""
        return runCatching {
            SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(item.added * 1000))
        }.getOrDefault("")
    }

    // Accepts a bare 11-character YouTube video id or an https YouTube link.
    private fun trailerUrl(raw: String): String {
        val value = raw.trim()
        // An exact 11-character run of letters, digits, underscore or hyphen becomes a watch URL;
        // anything else is checked as a link.
        if (value.matches(Regex("^[A-Za-z0-9_-]{11}$"))) {
            return "https://www.youtube.com/watch?v=$value"
        }
        // A value that cannot be parsed yields empty.
        val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return ""
        val host = uri.host.orEmpty().lowercase(Locale.ROOT)
        val youtube = host == "youtube.com" || host.endsWith(".youtube.com") ||
            host == "youtu.be" || host == "m.youtube.com"
        return if (uri.scheme == "https" && youtube) value else ""
    }

    /**
     * Must be called on the UI thread because it creates views and shows a dialog. It returns
     * without showing anything when AppSession.get gives null. The primary button dismisses the
     * dialog before calling onPrimary; the back button only dismisses.
     */
    fun show(
        activity: Activity,
        item: XVod,
        worker: ExecutorService,
        cache: MutableMap<String, JSONObject>,
        onPrimary: () -> Unit
    ) {
        val credentials = AppSession.get(activity) ?: return
        val isLandscape = activity.resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        // The backdrop lies under a translucent overlay view added next, so it shows dimmed behind
        // the text.
        val background = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            alpha = 0.42f
            setBackgroundColor(0xFF160A31.toInt())
        }
        val root = FrameLayout(activity).apply {
            setBackgroundColor(0xFF170B39.toInt())
            addView(background, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(View(activity).apply {
                setBackgroundColor(0xB9160736.toInt())
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 20), dp(activity, 13), dp(activity, 20), dp(activity, 15))
        }
        root.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        content.addView(
            text(activity, item.name, if (isLandscape) 22f else 19f, true).apply {
                maxLines = 2
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(activity, 10) }
        )

        val body = LinearLayout(activity).apply {
            // In landscape the poster and details sit side by side; in portrait they stack.
            orientation = if (isLandscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        }
        content.addView(body, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val poster = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Capa de ${item.name}"
            setBackgroundColor(0xFF24154A.toInt())
        }
        // Landscape gives a 160dp-wide, 244dp-tall poster with a right gap; portrait gives full
        // width at 165dp tall.
        body.addView(
            poster,
            LinearLayout.LayoutParams(
                if (isLandscape) dp(activity, 160) else MATCH_PARENT,
                dp(activity, if (isLandscape) 244 else 165)
            ).apply { rightMargin = if (isLandscape) dp(activity, 17) else 0 }
        )
        // Shows the item's own poster at once; renderDetails may replace it with an image from the
        // details.
        StarkVisual.poster(poster, item.poster)

        val details = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        body.addView(
            details,
            if (isLandscape) {
                // Weight 1 with zero width takes whatever width is left beside the poster, at the
                // poster's 244dp height.
                LinearLayout.LayoutParams(0, dp(activity, 244), 1f)
            } else {
                LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 190))
            }
        )

        // Stays hidden unless renderDetails finds a rating above 0 and at most 10.
        val rating = text(activity, "", 16f, true).apply {
            setTextColor(0xFFFFCA36.toInt())
            visibility = View.GONE
        }
        details.addView(rating)

        // Placeholder that is replaced either by renderDetails or by the failure text in
        // loadDetails.
        val facts = text(activity, "A carregar informações…", 13.5f).apply {
            setTextColor(muted)
            setPadding(0, dp(activity, 3), 0, dp(activity, 8))
        }
        details.addView(facts)
        val plot = text(activity, "", 14f).apply {
            gravity = Gravity.TOP
            setTextColor(ink)
            setLineSpacing(dp(activity, 3).toFloat(), 1f)
        }
        val scroll = ScrollView(activity).apply {
            isFillViewport = false
            addView(plot)
        }
        // Zero height with weight 1 lets the scroll fill what rating and facts leave in the
        // fixed-height details column, so a long plot scrolls instead of growing the dialog.
        details.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        val buttons = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setPadding(0, dp(activity, 13), 0, 0)
        }
        content.addView(buttons)
        val back = AppUi.button(activity, "← Voltar").apply { textSize = 14f }
        // Hidden until renderDetails finds a usable YouTube link.
        val trailer = AppUi.button(activity, "▷ Trailer").apply {
            textSize = 14f
            visibility = View.GONE
        }
        val primary = AppUi.button(
            activity,
            if (item.isSeries) "▶ Ver temporadas" else "▶ Assistir agora"
        ).apply {
            textSize = 14f
        }
        buttons.addView(back)
        buttons.addView(trailer)
        buttons.addView(primary)

        val dialog = AlertDialog.Builder(activity).setView(root).create()
        back.setOnClickListener { dialog.dismiss() }
        primary.setOnClickListener {
            dialog.dismiss()
            onPrimary()
        }
        dialog.show()
        // The window is sized after show(); width is 90% of the screen, capped at 1010dp, e.g. a
        // 1920px screen at density 2 gives min(1728, 2020) = 1728px.
        val dialogWidth =
            kotlin.math.min(
                (activity.resources.displayMetrics.widthPixels * 0.9f).toInt(),
                dp(activity, 1010)
            )
        // A transparent window background lets the root's own colours fill the dialog.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(dialogWidth, WRAP_CONTENT)
        primary.requestFocus()

        val type = if (item.isSeries) "series" else "movie"
        // The type prefix keeps a series and a movie with the same id in separate cache entries.
        val cacheKey = "$type:${item.id}"
        // A cache hit renders at once and returns, so no request is made.
        cache[cacheKey]?.let {
            renderDetails(poster, background, rating, item, facts, plot, trailer, activity, it)
            return
        }
        worker.execute {
            loadDetails(
                activity, item, credentials, dialog, cache, cacheKey,
                facts, plot, poster, background, rating, trailer
            )
        }
    }

    /**
     * Runs on the UI thread. Poster, background, rating and trailer keep their initial state when
     * no usable value is found, while facts and plot are always replaced.
     */
    private fun renderDetails(
        poster: ImageView,
        background: ImageView,
        rating: TextView,
        item: XVod,
        facts: TextView,
        plot: TextView,
        trailer: Button,
        activity: Activity,
        details: JSONObject
    ) {
        // Missing info or movie_data objects become empty objects, so every lookup can still scan
        // all three sources.
        val info = details.optJSONObject("info") ?: JSONObject()
        val data = details.optJSONObject("movie_data") ?: JSONObject()
        val imageUrl = imageFrom(
            details, info, data, "cover_big", "movie_image", "cover", "stream_icon"
        )
        if (imageUrl.isNotEmpty()) StarkVisual.poster(poster, imageUrl)
        val backdropUrl = imageFrom(
            details, info, data, "backdrop_path", "backdrop", "background", "backdrop_url"
        )
        if (backdropUrl.isNotEmpty()) StarkVisual.poster(background, backdropUrl)
        val ratingValue =
            first(details, info, data, "rating").toDoubleOrNull()
                ?: first(details, info, data, "rating_5based").toDoubleOrNull()?.times(2)
        // A value that fails to parse, is zero or less, or exceeds 10 leaves the rating hidden;
        // Locale.US forces a dot, so 8.66 shows as ★  8.7.
        if (ratingValue != null && ratingValue > 0 && ratingValue <= 10) {
            rating.text = "★  ${"%.1f".format(Locale.US, ratingValue)}"
            rating.visibility = View.VISIBLE
        }

        // Each fact is added only when found, in a fixed order: genre, release, added date,
        // duration, director.
        val lines = mutableListOf<String>()
        val genre = first(details, info, data, "genre", "genres", "category_name")
        val release = first(
            details, info, data, "releasedate", "releaseDate", "release_date", "first_air_date"
        )
        val added = dateAdded(item)
        val duration = first(details, info, data, "duration", "runtime")
        val director = first(details, info, data, "director")
        if (genre.isNotEmpty()) lines += "Gênero: $genre"
        if (release.isNotEmpty()) lines += "Estreia: $release"
        if (added.isNotEmpty()) lines += "Adicionado: $added"
        // Zero durations are treated as absent.
        if (duration.isNotEmpty() && duration != "00:00:00" && duration != "0") {
            lines += "Duração: $duration"
        }
        if (director.isNotEmpty()) lines += "Direção: $director"
        // With no facts at all, a generic note replaces the loading text.
        facts.text = if (lines.isEmpty()) "Informações fornecidas pela lista IPTV" else lines.joinToString("\n")

        val plotText = first(details, info, data, "plot", "description", "overview", "storyline")
        plot.text = if (plotText.isNotBlank()) "SINOPSE\n$plotText" else "Sinopse não fornecida pela lista IPTV."

        // The raw trailer field goes through trailerUrl; anything it rejects comes back blank, and
        // the button stays hidden.
        val trailerUrl = first(details, info, data, "youtube_trailer", "trailer", "trailer_url")
            .let(::trailerUrl)
        if (trailerUrl.isNotBlank()) {
            trailer.visibility = View.VISIBLE
            trailer.setOnClickListener {
                // startActivity throws when no app can open the link; that case shows a short
                // toast instead of crashing.
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(trailerUrl)))
                } catch (e: Exception) {
                    Toast.makeText(
                        activity,
                        "Trailer indisponível neste dispositivo",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Runs on the worker thread; any exception from the fetch turns into null details.
     */
    private fun loadDetails(
        activity: Activity,
        item: XVod,
        credentials: Credentials,
        dialog: AlertDialog,
        cache: MutableMap<String, JSONObject>,
        cacheKey: String,
        facts: TextView,
        plot: TextView,
        poster: ImageView,
        background: ImageView,
        rating: TextView,
        trailer: Button
    ) {
        val details = runCatching {
            if (item.isSeries) {
                XtreamApi.seriesDetails(credentials, item.id)
            } else {
                XtreamApi.vodDetails(credentials, item.id)
            }
        }.getOrNull()
        activity.runOnUiThread {
            // The result is dropped if the activity is finishing or destroyed, or the dialog was
            // dismissed meanwhile, so no views are updated and nothing is cached.
            if (activity.isFinishing || activity.isDestroyed || !dialog.isShowing) return@runOnUiThread
            if (details == null) {
                facts.text = "Informações adicionais indisponíveis"
                // On failure the plot area points the user to the primary button, whose label
                // matches the item type.
                plot.text = "Pode selecionar ${if (item.isSeries) "Ver temporadas" else "Assistir agora"} normalmente."
                return@runOnUiThread
            }
            // Only successful results are cached, so a failed fetch is tried again the next time
            // show runs for this item.
            cache[cacheKey] = details
            renderDetails(poster, background, rating, item, facts, plot, trailer, activity, details)
        }
    }
}
