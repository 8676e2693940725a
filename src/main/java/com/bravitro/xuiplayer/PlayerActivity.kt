/*
 * Full-screen playback of one live channel, movie or episode, described by the intent extras. A
 * live channel reuses the preview player that StarkPlayerHolder holds for it, retries a failed m3u8
 * stream as ts and steps to the previous or next channel of the last bound list. A movie or episode
 * starts at the resume offset and saves its position when the screen is left; an episode can go on
 * to the next one of its season. A failed stream shows an error message.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Handles one playback screen. The kind extra is read once in onCreate and decides the live, movie
 * or series branch in every method below.
 */
class PlayerActivity : Activity() {
    private lateinit var credentials: Credentials
    private lateinit var kind: String
    private lateinit var view: PlayerView
    private lateinit var title: TextView
    private lateinit var error: TextView
    private lateinit var controls: LinearLayout
    private var player: ExoPlayer? = null
    /**
     * Id of the item on screen. It is 0 until the first call to play, which lets play skip saving
     * a position for a previous item.
     */
    private var contentId = 0
    private var name = ""
    /**
     * Extension in use. After play it is never blank for live, and the error listener checks it
     * for the ts retry.
     */
    private var extension = ""

    private val listener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            // Only the first failure of a live m3u8 stream is retried. attemptedTs is set before
            // the same id is replayed as ts, so a failing ts stream falls through to the message.
            if (kind == "live" && extension == "m3u8" && !StarkPlayerHolder.attemptedTs) {
                StarkPlayerHolder.attemptedTs = true
                StarkPlayerHolder.firstHlsError = "erro ${error.errorCode}"
                play(contentId, name, "ts", 0L)
                return
            }
            showError("Não foi possível reproduzir $name (${error.message ?: "erro ${error.errorCode}"})")
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Series only: reaching the end moves to the next episode of the intent's list. After
            // the last one, nothing happens.
            if (playbackState == Player.STATE_ENDED && kind == "series") nextEpisode()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When enforce reports true, onCreate stops before credentials, views or a player exist.
        if (StarkLicenseGuard.enforce(this)) return
        credentials = AppSession.get(this) ?: return finish()
        kind = intent.getStringExtra("kind") ?: "live"
        StarkRichUi.fullScreen(this)
        val root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        view = PlayerView(this)
        root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        title = AppUi.label(this, "", 18f, true).apply { with(AppUi) { setPadding(dp(16), dp(12), dp(16), dp(12)) } }
        root.addView(title, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
        error = AppUi.label(this, "", 17f).apply { gravity = Gravity.CENTER; visibility = View.GONE }
        root.addView(error, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
        controls = LinearLayout(this).apply { gravity = Gravity.CENTER }
        root.addView(controls, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)
        // The resume offset comes only from the intent. The retry, zap and next-episode calls all
        // start at 0.
        play(intent.getIntExtra("channel_id", 0), intent.getStringExtra("channel_name").orEmpty(),
            intent.getStringExtra("extension").orEmpty(), intent.getLongExtra("resume_position_ms", 0L))
    }

    override fun onPause() {
        // The position is saved while the player still exists. For live, saveResume does nothing.
        saveResume()
        super.onPause()
    }

    override fun onDestroy() {
        player?.let { it.removeListener(listener); it.release() }
        player = null
        // For a live screen the holder is released too, since play may have taken its player.
        if (kind == "live") StarkPlayerHolder.release()
        super.onDestroy()
    }

    private fun saveResume() {
        val current = player ?: return
        if (kind != "live") StarkResumePosition.save(this, credentials.username, kind, contentId, current.currentPosition, current.duration)
    }

    private fun play(id: Int, itemName: String, ext: String, startMs: Long) {
        // The position of the item being left is saved. The first call (contentId 0) saves
        // nothing, and neither does a replay of the same id, as in the ts retry.
        if (contentId != 0 && id != contentId) saveResume()
        contentId = id
        name = itemName
        // Example: a live call with ext "" plays as m3u8, while a movie keeps its extension even
        // when blank.
        extension = if (kind == "live") ext.ifBlank { "m3u8" } else ext
        title.text = itemName
        error.visibility = View.GONE
        // If the URL cannot be built, the error shows and the old player is left untouched. The
        // id, name and title already point to the new item.
        val url = runCatching {
            if (kind == "live") XtreamApi.liveUrl(credentials, id, extension)
            else XtreamApi.vodUrl(credentials, id, extension, kind == "series")
        }.getOrElse { return showError("Endereço de reprodução indisponível") }
        // Live keys come from the holder; other kinds look like "movie:201".
        val key = if (kind == "live") StarkPlayerHolder.liveKey(id) else "$kind:$id"
        val held = StarkPlayerHolder.take(key)
        // A held player other than the current one replaces it as it is. No media item, prepare or
        // seek happens on this path, so url and startMs go unused here.
        if (held != null && held !== player) {
            player?.let { it.removeListener(listener); it.release() }
            player = held.also { it.addListener(listener); view.player = it }
        } else {
            val p = player ?: ExoPlayer.Builder(this).build().also { it.addListener(listener); player = it; view.player = it }
            // A live start that is not ts begins a fresh attempt and clears the retry flag and the
            // stored HLS error. The ts retry itself keeps both.
            if (kind == "live" && ext != "ts") { StarkPlayerHolder.attemptedTs = false; StarkPlayerHolder.firstHlsError = "" }
            p.setMediaItem(MediaItem.fromUri(url))
            p.prepare()
            if (startMs > 0L) p.seekTo(startMs)
            p.play()
        }
        // The format is updated on both paths, so it reads ts after a fallback.
        if (kind == "live") StarkPlayerHolder.format = extension
        showControls()
    }

    private fun showControls() {
        controls.removeAllViews()
        if (kind == "live") {
            // With no sequence around this channel there are no buttons. A null side means there
            // is no neighbour that way.
            val (prev, next) = StarkLiveChannelSequence.around(contentId) ?: return
            prev?.let { (id, label) -> controls.addView(AppUi.button(this, "◀ $label").apply { setOnClickListener { zap(id, label) } }) }
            next?.let { (id, label) -> controls.addView(AppUi.button(this, "$label ▶").apply { setOnClickListener { zap(id, label) } }) }
        } else if (kind == "series" && nextIndex() >= 0) {
            controls.addView(AppUi.button(this, "Próximo episódio ▶").apply { setOnClickListener { nextEpisode() } })
        }
    }

    /**
     * Zapping records the channel as recent and always asks for m3u8, so each zap gets its own ts
     * retry.
     */
    private fun zap(id: Int, label: String) {
        StarkRecentItems.record(this, StarkRecentItems.SECTION_LIVE, id)
        play(id, label, "m3u8", 0L)
    }

    private fun nextIndex(): Int {
        val ids = intent.getIntArrayExtra("vod_episode_ids") ?: return -1
        val index = ids.indexOf(contentId)
        // Example: with ids [11, 12, 13] and contentId 12 it gives 2. With 13, or with an id not
        // in the list, it gives -1.
        return if (index >= 0 && index + 1 < ids.size) index + 1 else -1
    }

    private fun nextEpisode() {
        val index = nextIndex().takeIf { it >= 0 } ?: return
        val names = intent.getStringArrayExtra("vod_episode_names")
        val exts = intent.getStringArrayExtra("vod_episode_exts")
        // The ids array is non-null here because nextIndex returned 0 or more. Name and extension
        // arrays shorter than it fall back to empty strings.
        play(intent.getIntArrayExtra("vod_episode_ids")!![index], names?.getOrNull(index).orEmpty(), exts?.getOrNull(index).orEmpty(), 0L)
    }

    private fun showError(message: String) {
        error.text = message
        error.visibility = View.VISIBLE
    }
}
