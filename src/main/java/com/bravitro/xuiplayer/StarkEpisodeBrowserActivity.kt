/*
 * Shows one series' episodes as two side-by-side lists, with seasons on the left and the chosen
 * season's episodes on the right. onCreate builds the whole layout in code and then calls load. On
 * a single background thread, load fetches the episode list and the series details, groups and
 * sorts the episodes by season, and turns each one into a Row with image, duration, rating and
 * plot. Back on the UI thread the rows are stored in groups. selectSeason then swaps the episode
 * adapter and wires clicks that start PlayerActivity with the whole season's ids, names and
 * extensions. selectedSeason is shared state between the season highlight and selectSeason.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.json.JSONObject
import java.util.concurrent.Executors

class StarkEpisodeBrowserActivity : Activity() {
    /**
     * Pairs an episode with display text taken from the series details JSON; any of the four
     * strings can be blank, and getView handles each blank case.
     */
    private data class Row(
        val episode: XEpisode,
        val image: String,
        val duration: String,
        val rating: String,
        val plot: String
    )

    private lateinit var message: TextView
    private lateinit var seasonList: ListView
    private lateinit var episodeList: ListView
    /**
     * One thread, so background loads never run concurrently; onDestroy stops it with shutdownNow.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Insertion-ordered, so iterating keys gives the season order sorted in load.
     */
    private val groups = linkedMapOf<String, List<Row>>()
    /**
     * Null until the first selectSeason call; the season adapter compares each name with it to
     * pick highlight colours.
     */
    private var selectedSeason: String? = null

    private val seriesName: String
        get() = intent.getStringExtra(NAME).orEmpty()

    /**
     * Is -1 when the extra is missing, and onCreate finishes for any value that is not above zero.
     */
    private val seriesId: Int
        get() = intent.getIntExtra(ID, -1)

    private fun px(value: Int) = StarkRichUi.dp(this, value)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this returns true, nothing below runs: no layout, no load.
        if (StarkBranding.applyClassicOrientationLock(this)) return
        // Without a session or a positive series id, the activity closes before any network work
        // starts.
        if (AppSession.get(this) == null || seriesId <= 0) return finish()
        StarkRichUi.fullScreen(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0B0B2B.toInt())
        }

        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            setPadding(px(14), px(7), px(14), px(7))
            setBackgroundColor(0xFF181044.toInt())
            addView(StarkRichUi.button(this@StarkEpisodeBrowserActivity, "← Voltar").apply { setOnClickListener { finish() } })
            // Zero width with weight 1 lets the title take all width left after the back button,
            // right-aligned against the far edge.
            addView(
                StarkRichUi.label(this@StarkEpisodeBrowserActivity, seriesName, 21f, bold = true).apply {
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    maxLines = 1
                },
                LinearLayout.LayoutParams(0, px(50), 1f)
            )
        })

        message = StarkRichUi.label(this, "A carregar temporadas e episódios…", 14f).apply {
            setPadding(px(14), px(5), px(14), px(5))
        }
        root.addView(message)

        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Weights 0.235 and 0.765 split the row's width roughly a quarter for seasons and
                // three quarters for episodes.
                addView(
                    LinearLayout(this@StarkEpisodeBrowserActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        setBackgroundColor(0xFF171343.toInt())
                        setPadding(px(4), px(7), px(4), px(7))
                        addView(
                            StarkRichUi.label(this@StarkEpisodeBrowserActivity, "TEMPORADAS", 15f, bold = true).apply {
                                setTextColor(StarkVisual.yellow)
                                setPadding(px(8), px(6), 0, px(8))
                            }
                        )
                        seasonList = ListView(context).apply {
                            dividerHeight = px(4)
                            choiceMode = ListView.CHOICE_MODE_SINGLE
                            isDrawSelectorOnTop = true
                            selector = StarkVisual.focusRing(this@StarkEpisodeBrowserActivity)
                            setBackgroundColor(Color.TRANSPARENT)
                        }
                        // Zero height with weight 1 lets the list fill what remains under its
                        // header label.
                        addView(seasonList, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                    },
                    LinearLayout.LayoutParams(0, MATCH_PARENT, 0.235f)
                )
                addView(
                    LinearLayout(this@StarkEpisodeBrowserActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(px(7), px(6), px(8), px(6))
                        addView(
                            StarkRichUi.label(this@StarkEpisodeBrowserActivity, "EPISÓDIOS", 15f, bold = true).apply {
                                setTextColor(StarkVisual.yellow); setPadding(px(9), px(6), 0, px(8))
                            }
                        )
                        episodeList = ListView(context).apply {
                            dividerHeight = px(5)
                            choiceMode = ListView.CHOICE_MODE_SINGLE
                            isDrawSelectorOnTop = true
                            selector = StarkVisual.focusRing(this@StarkEpisodeBrowserActivity)
                            setBackgroundColor(Color.TRANSPARENT)
                        }
                        addView(episodeList, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                    },
                    LinearLayout.LayoutParams(0, MATCH_PARENT, 0.765f)
                )
            },
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        )

        setContentView(root)
        load()
    }

    /**
     * Finds this episode inside the details JSON's "episodes" object, which is keyed by season
     * string. A missing season, array or match falls back to an empty JSONObject, so the Row still
     * builds and its fields come from whatever StarkRichData finds in empty objects.
     */
    private fun detailsFor(episode: XEpisode, series: JSONObject?): Row {
        val seasons = series?.optJSONObject("episodes")
        // Same blank-to-"1" rule as the grouping in load, so the lookup key matches the group key.
        val season = episode.season.ifBlank { "1" }
        val item = seasons?.optJSONArray(season)?.let { array ->
            (0 until array.length()).firstNotNullOfOrNull { index ->
                array.optJSONObject(index)?.takeIf {
                    // The first entry matching either the id, compared as text, or episode_num is
                    // used.
                    it.optString("id") == episode.id.toString() ||
                        it.optInt("episode_num", -1) == episode.number
                }
            }
        } ?: JSONObject()
        // The "info" object is listed ahead of the entry itself in every lookup below.
        val json = item.optJSONObject("info") ?: JSONObject()
        return Row(
            episode = episode,
            image = StarkRichData.image(
                arrayOf(json, item),
                arrayOf("movie_image", "cover_big", "image", "episode_image", "screenshot", "thumbnail")
            ),
            duration = StarkRichData.field(arrayOf(json, item), arrayOf("duration", "runtime", "duration_secs")),
            rating = StarkRichData.field(arrayOf(json, item), arrayOf("rating", "rating_5based")),
            plot = StarkRichData.field(arrayOf(json, item), arrayOf("plot", "description", "overview"))
        )
    }

    /**
     * Grouping puts blank seasons under "1". Sorting ranks numeric names by value and the rest
     * after them, so "10", "2", "Specials" become "2", "10", "Specials".
     */
    private fun load() {
        val credentials = AppSession.get(this) ?: return
        worker.execute {
            // A failed fetch becomes an empty list, which ends in the "no episodes" message.
            val episodes = runCatching { XtreamApi.seriesEpisodes(credentials, seriesId) }.getOrDefault(emptyList())
            // Cached details are reused; otherwise they are fetched, and a failure leaves series
            // null so every Row uses empty JSON.
            val series = StarkRichData.remembered(this, seriesId) ?: runCatching {
                XtreamApi.seriesDetails(credentials, seriesId)
            }.getOrNull()
            series?.let { StarkRichData.remember(this, seriesId, it) }

            // Numeric seasons in order, non-numeric ones last, ties by name
            val seasons = episodes
                .groupBy { it.season.ifBlank { "1" } }
                .toSortedMap(compareBy({ it.toIntOrNull() ?: Int.MAX_VALUE }, { it }))
                .mapValues { (_, items) ->
                    items.sortedBy { it.number }.map { detailsFor(it, series) }
                }

            runOnUiThread {
                // The background work can finish after the activity closed; views are left
                // untouched then.
                if (isDestroyed || isFinishing) return@runOnUiThread
                // Returning here keeps groups and both lists as they were, with only the message
                // changed.
                if (seasons.isEmpty()) {
                    message.text = "Nenhum episódio fornecido pela lista IPTV."
                    return@runOnUiThread
                }
                groups.clear()
                groups.putAll(seasons)
                // The first count covers every fetched episode across all seasons.
                message.text = "${episodes.size} episódios • ${groups.size} temporadas"
                val seasonNames = groups.keys.toList()
                // Recycled TextViews are reused; colours depend on selectedSeason, which is why
                // selectSeason calls invalidateViews.
                seasonList.adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, seasonNames) {
                    override fun getView(position: Int, view: View?, parent: ViewGroup): View =
                        ((view as? TextView) ?: StarkRichUi.label(this@StarkEpisodeBrowserActivity, "", 16f).apply {
                            minHeight = px(50)
                            setPadding(px(11), px(9), px(8), px(9))
                        }).apply {
                            val season = seasonNames[position]
                            text = "Temporada $season"
                            background = StarkRichUi.rounded(this@StarkEpisodeBrowserActivity, if (season == selectedSeason) 0xFF594478.toInt() else 0xFF251C4B.toInt())
                            setTextColor(if (season == selectedSeason) StarkVisual.yellow else Color.WHITE)
                        }
                }
                // After a season is picked, focus moves to the episode list.
                seasonList.setOnItemClickListener { _, _, position, _ ->
                    selectSeason(seasonNames[position])
                    episodeList.requestFocus()
                }
                // Safe to take first because the empty case returned above; the lowest sorted
                // season opens first.
                selectSeason(seasonNames.first())
                seasonList.requestFocus()
            }
        }
    }

    /**
     * Builds a fresh episode adapter for each selection; an unknown season name gives an empty
     * list.
     */
    private fun selectSeason(season: String) {
        selectedSeason = season
        seasonList.invalidateViews()
        val rows = groups[season].orEmpty()
        // Used as the thumbnail whenever an episode has no image of its own.
        val fallbackPoster = intent.getStringExtra(POSTER).orEmpty()
        episodeList.adapter = object : ArrayAdapter<Row>(this, android.R.layout.simple_list_item_1, rows) {
            override fun getView(position: Int, view: View?, parent: ViewGroup): View {
                // A missing item yields an empty placeholder view instead of a row.
                val row = getItem(position) ?: return View(context)
                // Only a recycled LinearLayout is reused. Child 0 must stay the ImageView and
                // child 1 the column of three labels, because the getChildAt casts below depend on
                // that order.
                val root = (view as? LinearLayout) ?: LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = px(112)
                    setPadding(px(9), px(5), px(10), px(5))
                    background = StarkRichUi.rounded(this@StarkEpisodeBrowserActivity, 0xFF3C354C.toInt())
                    addView(ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }, LinearLayout.LayoutParams(px(145), px(94)))
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(px(14), px(5), px(4), px(5))
                            gravity = Gravity.CENTER_VERTICAL
                            addView(StarkRichUi.label(this@StarkEpisodeBrowserActivity, "", 16f, bold = true).apply { maxLines = 2 })
                            addView(StarkRichUi.label(this@StarkEpisodeBrowserActivity, "", 12f).apply { setTextColor(0xFFE2D7EA.toInt()) })
                            addView(StarkRichUi.label(this@StarkEpisodeBrowserActivity, "", 12f).apply { maxLines = 2; setTextColor(0xFFC9BEDA.toInt()) })
                        },
                        LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
                    )
                }
                (root.getChildAt(0) as ImageView).also { image -> val poster = row.image.ifBlank { fallbackPoster }; if (image.tag != poster) StarkVisual.poster(image, poster) }
                (root.getChildAt(1) as LinearLayout).also { details ->
                    val episode = row.episode
                    // Numeric seasons are zero-padded and other names kept as they are: season
                    // "3", episode 5 gives "S03E05"; "Specials", 12 gives "SSpecialsE12".
                    val seasonNumber = season.toIntOrNull()?.toString()?.padStart(2, '0') ?: season
                    val episodeNumber = episode.number.toString().padStart(2, '0')
                    (details.getChildAt(0) as TextView).text = "S${seasonNumber}E${episodeNumber} • ${episode.name}"
                    // Rating is shown only when it parses to a number above zero, so "0" or
                    // non-numeric text is dropped. With neither duration nor rating, the line
                    // falls back to the episode number.
                    val facts = listOfNotNull(
                        row.duration.takeIf { it.isNotBlank() }?.let { "◷ $it" },
                        row.rating.takeIf { (it.toDoubleOrNull() ?: 0.0) > 0 }?.let { "★ $it" }
                    ).joinToString("   ")
                    (details.getChildAt(1) as TextView).text = facts.ifBlank { "Episódio ${episode.number}" }
                    (details.getChildAt(2) as TextView).apply {
                        text = row.plot
                        // Hiding a blank plot keeps the row from reserving an empty line.
                        visibility = if (row.plot.isBlank()) View.GONE else View.VISIBLE
                    }
                }
                return root
            }
        }
        // Uses the rows captured for this season, so a click always refers to the list being
        // shown.
        episodeList.setOnItemClickListener { _, _, position, _ ->
            val row = rows.getOrNull(position) ?: return@setOnItemClickListener
            val episode = row.episode
            // The callback receives resumeMs and starts the player. The three arrays follow rows'
            // order, so each index pairs one id, name and extension.
            StarkResumePosition.playWithResume(this, episode.name, "series", episode.id) { resumeMs ->
                startActivity(
                    Intent(this, PlayerActivity::class.java)
                        .putExtra("channel_id", episode.id)
                        .putExtra("channel_name", episode.name)
                        .putExtra("kind", "series")
                        .putExtra("extension", episode.extension)
                        .putExtra("resume_position_ms", resumeMs)
                        .putExtra("vod_episode_ids", rows.map { it.episode.id }.toIntArray())
                        .putExtra("vod_episode_names", rows.map { it.episode.name }.toTypedArray())
                        .putExtra("vod_episode_exts", rows.map { it.episode.extension }.toTypedArray())
                )
            }
        }
    }

    /**
     * Intent keys read by seriesId, seriesName and the fallback poster lookup.
     */
    companion object { const val ID = "episode_series_id"; const val NAME = "episode_series_name"; const val POSTER = "episode_series_poster" }
    /**
     * shutdownNow interrupts a load in progress; results still posted are dropped by the
     * isDestroyed check.
     */
    override fun onDestroy() { worker.shutdownNow(); super.onDestroy() }
}
