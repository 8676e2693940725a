/*
 * Shows a detail screen for one catalog movie or series, built entirely in code from the extras
 * that launch() puts on the intent. onCreate lays out a dimmed backdrop and a card holding the
 * poster, title, action buttons, rating, facts and a scrollable synopsis. It then either renders a
 * remembered series payload at once or fetches details on a background thread and passes the JSON
 * to render on the UI thread. render fills the views from whichever keys the payload carries and,
 * when poster or plot are blank, asks StarkTmdb for them. Play opens an episode browser for series
 * or the player with a resume offset for movies, and the favorite toggle is stored in shared
 * preferences.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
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
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.min
import org.json.JSONObject

class StarkRichDetailsActivity : Activity() {
    /**
     * A single thread runs at most one details request at a time; onDestroy shuts it down so a
     * pending fetch is stopped when the screen goes away.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private fun dp(value: Int) = StarkRichUi.dp(this, value)
    /**
     * Read from the intent on every access; it is -1 when the extra is absent, which onCreate
     * rejects together with zero.
     */
    private val itemId get() = intent.getIntExtra(ID, -1)
    private val itemName get() = intent.getStringExtra(NAME) ?: ""
    private val isSeries get() = intent.getBooleanExtra(SERIES, false)

    companion object {
        const val ID = "rich_id"
        const val NAME = "rich_name"
        const val POSTER = "rich_poster"
        const val ADDED = "rich_added"
        const val EXT = "rich_ext"
        const val SERIES = "rich_series"
        const val CATEGORY = "rich_category"
        // Copies the item's fields into extras under the keys above, and the activity reads its
        // data only from these extras, so any new field to display must be added here as well.
        fun launch(activity: Activity, item: XVod) {
            activity.startActivity(Intent(activity, StarkRichDetailsActivity::class.java).apply {
                putExtra(ID, item.id)
                putExtra(NAME, item.name)
                putExtra(POSTER, item.poster)
                putExtra(ADDED, item.added)
                putExtra(EXT, item.extension)
                putExtra(SERIES, item.isSeries)
                putExtra(CATEGORY, item.categoryId)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the orientation helper returns true, setup stops here without finishing the
        // activity or building any view.
        if (StarkBranding.applyClassicOrientationLock(this)) return
        // Requires a session and a positive id; an intent without ID yields -1, so the screen
        // closes before any view is built.
        if (AppSession.get(this) == null || itemId <= 0) return finish()
        StarkRichUi.fullScreen(this)
        // Orientation is decided only by comparing pixel dimensions at creation, so a square
        // screen counts as portrait.
        val landscape = resources.displayMetrics.widthPixels > resources.displayMetrics.heightPixels
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels
        val root = FrameLayout(this).apply { setBackgroundColor(0xFF0B092A.toInt()) }
        // Starts with an empty URL and is filled by render once a backdrop is known; the reduced
        // alpha and the translucent overlay added next keep the text readable over it.
        val bg = StarkRichUi.labelImage(this, "", ImageView.ScaleType.CENTER_CROP).apply { alpha = .52f }
        root.addView(bg, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(View(this).apply { setBackgroundColor(0x9A18072F.toInt()) }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(9), dp(16), dp(12))
        }
        root.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val back = StarkRichUi.button(this, "← Voltar").apply { setOnClickListener { finish() } }
        content.addView(back, LinearLayout.LayoutParams(WRAP_CONTENT, dp(52)))
        // This weighted empty view and the one added after the card share the leftover height
        // equally, which centres the card vertically.
        content.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))
        val card = LinearLayout(this).apply {
            orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            background = StarkRichUi.rounded(this@StarkRichDetailsActivity, 0xC523094A.toInt())
            setPadding(dp(18), dp(12), dp(18), dp(12))
        }
        content.addView(
            card,
            LinearLayout.LayoutParams(
                MATCH_PARENT,
                if (landscape) {
                    // The card height is the smaller of a screen share and a dp cap, e.g. a
                    // 1080-pixel-high landscape screen gives 788 pixels, used only if it is below
                    // 405 dp.
                    min((screenHeight * .73f).toInt(), dp(405))
                } else {
                    min((screenHeight * .78f).toInt(), dp(680))
                },
            ),
        )
        // Example: a 1920-pixel-wide landscape screen gives 480 pixels, compared against 215 dp;
        // portrait uses fixed sizes.
        val posterW = if (landscape) min(dp(215), (screenWidth * .25f).toInt()) else dp(150)
        val posterH = if (landscape) min(dp(326), (screenHeight * .62f).toInt()) else dp(180)
        val poster =
            StarkRichUi.labelImage(
                this,
                intent.getStringExtra(POSTER).orEmpty(),
                ImageView.ScaleType.FIT_CENTER,
            )
        card.addView(
            poster,
            LinearLayout.LayoutParams(if (landscape) posterW else MATCH_PARENT, posterH).apply {
                // In landscape the poster sits to the left of the details, in portrait it spans
                // the width above them, so the margin goes on the side facing the details.
                if (landscape) rightMargin = dp(22) else bottomMargin = dp(8)
            },
        )
        val details =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(2), 0, dp(2), 0)
            }
        card.addView(
            details,
            if (landscape) {
                // Zero size with weight 1 lets the details column take the remaining width in
                // landscape or the remaining height in portrait.
                LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
            } else {
                LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
            },
        )
        val title =
            StarkRichUi.label(this, itemName, if (landscape) 25f else 19f, bold = true).apply {
                maxLines = 2
            }
        details.addView(
            title,
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                bottomMargin = dp(8)
            },
        )
        val actions =
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
        details.addView(actions, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val play =
            StarkRichUi.button(
                this,
                if (isSeries) "▶ Ver temporadas" else "▶ Assistir agora",
            )
        val trailer =
            StarkRichUi.button(this, "▷ Trailer").apply {
                visibility = View.GONE
            }
        // Prefixing the id with s or m keeps separate favorite flags for a series and a movie that
        // share a numeric id, e.g. series 42 is stored as "s42".
        val favoriteKey = (if (isSeries) "s" else "m") + itemId
        val favoritePrefs = getSharedPreferences("stark_vod_favorites_v37", MODE_PRIVATE)
        val fav =
            StarkRichUi.button(
                this,
                if (favoritePrefs.getBoolean(favoriteKey, false)) "★ Favorito" else "☆ Favorito",
            ).apply {
                setOnClickListener {
                    // Reads the stored flag on each click rather than keeping a local copy, so the
                    // toggle always flips the persisted value.
                    val now = !favoritePrefs.getBoolean(favoriteKey, false)
                    favoritePrefs.edit().putBoolean(favoriteKey, now).apply()
                    text = if (now) "★ Favorito" else "☆ Favorito"
                }
            }
        actions.addView(play)
        actions.addView(trailer)
        actions.addView(fav)
        play.setOnClickListener {
            if (isSeries) {
                startActivity(
                    Intent(
                        this,
                        StarkEpisodeBrowserActivity::class.java,
                    ).apply {
                        putExtra(StarkEpisodeBrowserActivity.ID, itemId)
                        putExtra(StarkEpisodeBrowserActivity.NAME, itemName)
                        putExtra(
                            StarkEpisodeBrowserActivity.POSTER,
                            intent.getStringExtra(POSTER).orEmpty(),
                        )
                    },
                )
            } else {
                // The player is started inside the callback so it receives the resume offset that
                // playWithResume passes in.
                StarkResumePosition.playWithResume(this, itemName, "movie", itemId) { resumeMs ->
                    startActivity(
                        Intent(this, PlayerActivity::class.java)
                            .putExtra("channel_id", itemId)
                            .putExtra("channel_name", itemName)
                            .putExtra("kind", "movie")
                            .putExtra(
                                "category_id",
                                intent.getStringExtra(CATEGORY).orEmpty(),
                            )
                            .putExtra("extension", intent.getStringExtra(EXT).orEmpty())
                            .putExtra("resume_position_ms", resumeMs),
                    )
                }
            }
        }
        val rating =
            StarkRichUi.label(this, "", 16f, true).apply {
                setTextColor(0xFFFFC83E.toInt())
                visibility = View.GONE
            }
        details.addView(rating)
        val meta =
            StarkRichUi.label(this, "A carregar detalhes da lista IPTV…", 14f).apply {
                setTextColor(0xFFE2DAF2.toInt())
            }
        details.addView(meta, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val synopsis =
            StarkRichUi.label(this, "", 14f).apply {
                gravity = Gravity.TOP
                setLineSpacing(dp(3).toFloat(), 1f)
            }
        // Placing the synopsis in a weighted ScrollView lets long plots scroll inside the card
        // instead of making the card taller.
        details.addView(
            ScrollView(this).apply {
                isFillViewport = false
                addView(synopsis)
            },
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f),
        )
        content.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))
        setContentView(root)
        play.requestFocus()
        // Only series payloads are remembered, so movies always go through the network fetch.
        val remembered = if (isSeries) StarkRichData.remembered(this, itemId) else null
        // A remembered payload renders immediately and skips the background request.
        if (remembered != null) return render(poster, bg, rating, meta, synopsis, trailer, remembered)
        val session = AppSession.get(this) ?: return
        worker.execute {
            val data =
                runCatching {
                    if (isSeries) {
                        XtreamApi.seriesDetails(session, itemId)
                    } else {
                        XtreamApi.vodDetails(session, itemId)
                    }
                }.getOrNull()
            runOnUiThread {
                // The result can arrive after the user has left the screen; its views are then
                // left untouched.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (data == null) return@runOnUiThread meta.setText("Informações adicionais indisponíveis.")
                // Only successful series responses are remembered, and before rendering, so
                // reopening the same series takes the early path above.
                if (isSeries) StarkRichData.remember(this, itemId, data)
                render(poster, bg, rating, meta, synopsis, trailer, data)
            }
        }
    }

    private fun render(
        poster: ImageView,
        bg: ImageView,
        rating: TextView,
        meta: TextView,
        synopsis: TextView,
        trailer: Button,
        payload: JSONObject,
    ) {
        // Missing nested objects become empty objects, so every lookup below can pass info,
        // movie_data and the top-level payload together with a list of alternative key names.
        val info = payload.optJSONObject("info") ?: JSONObject()
        val data = payload.optJSONObject("movie_data") ?: JSONObject()
        val objects = arrayOf(info, data, payload)
        val image =
            StarkRichData.image(
                objects,
                arrayOf("cover_big", "movie_image", "cover", "stream_icon"),
            )
        if (image.isNotBlank()) StarkVisual.poster(poster, image)
        val backdrop =
            StarkRichData.image(
                objects,
                arrayOf("backdrop_path", "backdrop", "background", "backdrop_url"),
            )
        if (backdrop.isNotBlank()) StarkVisual.poster(bg, backdrop)
        val ratingValue =
            StarkRichData.field(objects, arrayOf("rating")).toDoubleOrNull()
                ?: StarkRichData.field(objects, arrayOf("rating_5based")).toDoubleOrNull()?.times(2)
        // Only ratings above 0 and at most 10 are shown; "8" becomes "★  8.0 / 10", and Locale.US
        // forces a dot as decimal separator.
        if (ratingValue != null && ratingValue > 0 && ratingValue <= 10) {
            rating.text = "★  " + String.format(Locale.US, "%.1f / 10", ratingValue)
            rating.visibility = View.VISIBLE
        }
        val facts = mutableListOf<String>()
        val genre = StarkRichData.field(objects, arrayOf("genre", "genres"))
        val released =
            StarkRichData.field(objects, arrayOf("releasedate", "releaseDate", "release_date", "first_air_date"))
        val added = StarkRichData.date(intent.getLongExtra(ADDED, 0))
        val duration = StarkRichData.field(objects, arrayOf("duration", "runtime"))
        val director = StarkRichData.field(objects, arrayOf("director"))
        if (genre.isNotBlank()) facts += "Gênero: $genre"
        if (released.isNotBlank()) facts += "Estreia: $released"
        if (added.isNotBlank()) facts += "Adicionado: $added"
        if (duration.isNotBlank()) facts += "Duração: $duration"
        if (director.isNotBlank()) facts += "Direção: $director"
        // Only non-blank facts are joined, e.g. genre and duration give "Gênero: Drama   •
        // Duração: 120"; with none a fixed catalog text is shown.
        meta.text = facts.joinToString("   •   ").ifBlank { "Dados do catálogo IPTV" }
        val plot =
            StarkRichData.field(objects, arrayOf("plot", "description", "overview", "storyline"))
        synopsis.text = plot.ifBlank { "Sinopse não disponível na lista IPTV." }
        val trailerUrl =
            StarkRichData.trailer(
                StarkRichData.field(
                    objects,
                    arrayOf("youtube_trailer", "trailer", "trailer_url"),
                ),
            )
        // The trailer button stays hidden and has no listener unless a non-blank URL is found.
        if (trailerUrl.isNotBlank()) {
            trailer.visibility = View.VISIBLE
            trailer.setOnClickListener {
                try {
                    // ACTION_VIEW throws when no installed app can open the URL; that case is
                    // caught and reported with a toast.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(trailerUrl)))
                } catch (e: Exception) {
                    Toast.makeText(
                        this,
                        "Trailer indisponível",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
        // Fall back to TMDB when the list lacks a poster or a synopsis
        if (image.isBlank() || plot.isBlank()) {
            // The callback may run after the activity is closing, so it checks the lifecycle
            // again, and it fills only what this render left blank, judged by the image, backdrop
            // and plot values captured here.
            StarkTmdb.lookup(itemName, isSeries) { tmdb ->
                if (tmdb == null) return@lookup
                if (isFinishing || isDestroyed) return@lookup
                if (image.isBlank() && tmdb.posterUrl.isNotBlank()) {
                    StarkVisual.poster(poster, tmdb.posterUrl)
                }
                if (backdrop.isBlank() && tmdb.backdropUrl.isNotBlank()) {
                    StarkVisual.poster(bg, tmdb.backdropUrl)
                }
                if (plot.isBlank() && tmdb.overview.isNotBlank()) synopsis.text = tmdb.overview
            }
        }
    }

    override fun onDestroy() {
        // Stopping the worker does not cancel a result already posted to the UI thread; the
        // isFinishing and isDestroyed check there covers that case.
        worker.shutdownNow()
        super.onDestroy()
    }
}
