/*
 * Stand-in for androidx.media3's Player (not served by any registry here): the listener
 * callbacks and playback states that the app uses.
 */
package androidx.media3.common

interface Player {
    interface Listener {
        fun onPlayerError(error: PlaybackException) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
