/*
 * Stand-in for androidx.media3's ExoPlayer (no decoder or renderer): prepare opens the media URL
 * on a background thread; when it cannot be read, listeners get a PlaybackException, otherwise the
 * player becomes ready. The position advances with the clock while playing.
 */
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.net.HttpURLConnection
import java.net.URL

class ExoPlayer private constructor() : Player {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun build(): ExoPlayer = ExoPlayer()
    }

    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Player.Listener>()
    private var item: MediaItem? = null
    private var basePosition = 0L
    private var playingSince = 0L
    var playbackState = Player.STATE_IDLE
        private set
    /** Unknown (0): nothing decodes the media here. */
    val duration = 0L
    var released = false
        private set

    /**
     * Unlike media3, this stub never calls onIsPlayingChanged, whether playWhenReady changes or
     * the player becomes ready.
     */
    var playWhenReady = false
        set(value) {
            if (field == value) return
            basePosition = currentPosition
            field = value
            playingSince = System.currentTimeMillis()
        }

    val isPlaying: Boolean get() = playWhenReady && playbackState == Player.STATE_READY

    val currentPosition: Long
        get() {
            val run = if (isPlaying) System.currentTimeMillis() - playingSince else 0L
            return basePosition + run
        }

    fun addListener(listener: Player.Listener) { listeners += listener }
    fun removeListener(listener: Player.Listener) { listeners -= listener }

    fun setMediaItem(mediaItem: MediaItem) {
        item = mediaItem
        basePosition = 0L
        playbackState = Player.STATE_IDLE
    }

    /**
     * Here, prepare only reads up to 1 KiB over HTTP with 8 s timeouts. media3 loads and decodes
     * through its own sources, so a stream that answers with a 2xx status counts as playable here
     * even if it could not be decoded.
     */
    fun prepare() {
        val url = item?.uri ?: return
        playbackState = Player.STATE_BUFFERING
        Thread {
            val result = runCatching {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                try {
                    if (conn.responseCode !in 200..299) {
                        throw PlaybackException("HTTP ${conn.responseCode}", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
                    }
                    conn.inputStream.use { it.read(ByteArray(1024)) }
                } finally { conn.disconnect() }
            }
            main.post {
                if (released || item?.uri != url) return@post
                val error = result.exceptionOrNull()
                if (error != null) {
                    playbackState = Player.STATE_IDLE
                    val failure = error as? PlaybackException
                        ?: PlaybackException(error.message, error, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
                    listeners.toList().forEach { it.onPlayerError(failure) }
                } else {
                    playingSince = System.currentTimeMillis()
                    playbackState = Player.STATE_READY
                    listeners.toList().forEach { it.onPlaybackStateChanged(Player.STATE_READY) }
                }
            }
        }.start()
    }

    fun play() { playWhenReady = true }
    fun pause() { playWhenReady = false }

    fun seekTo(positionMs: Long) {
        basePosition = positionMs.coerceAtLeast(0L)
        playingSince = System.currentTimeMillis()
    }

    fun stop() { playWhenReady = false; playbackState = Player.STATE_IDLE }

    fun release() {
        released = true
        playWhenReady = false
        playbackState = Player.STATE_IDLE
        listeners.clear()
    }
}
