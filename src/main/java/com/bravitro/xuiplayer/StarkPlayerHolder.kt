/*
 * Keeps one ExoPlayer alive across screens under a session key such as "live:42", along with the
 * current stream's format flags. put stores a player and releases any different one it replaces.
 * take hands the player to the caller and forgets it, so the caller then owns its release. release
 * frees the held player and resets the flags to their defaults.
 */
package com.bravitro.xuiplayer

import androidx.media3.exoplayer.ExoPlayer

object StarkPlayerHolder {
    private var player: ExoPlayer? = null
    private var sessionKey: String? = null

    /** Formato do canal atualmente a tocar. */
    var format: String = "m3u8"
    var attemptedTs: Boolean = false
    var firstHlsError: String = ""
    var directHttp: Boolean = false

    fun liveKey(channelId: Int) = "live:$channelId"
    /**
     * "live:" is five characters, so the id starts at index 5; a non-numeric rest gives null.
     */
    fun liveIdFromKey(key: String): Int? = if (key.startsWith("live:")) key.substring(5).toIntOrNull() else null

    fun hasPlayerFor(key: String): Boolean = player != null && sessionKey == key
    fun peek(): ExoPlayer? = player
    fun getSessionKey(): String? = sessionKey

    fun take(key: String): ExoPlayer? {
        // When the key does not match, the held player stays put and the caller gets null.
        if (sessionKey != key) return null
        val old = player
        player = null
        sessionKey = null
        return old
    }

    fun put(newPlayer: ExoPlayer, key: String) {
        // Putting the same instance again does not release it.
        if (player != null && player !== newPlayer) player?.release()
        player = newPlayer
        sessionKey = key
    }

    /** Solta sempre o player actual e limpa o formato. */
    fun release() {
        player?.release()
        player = null
        sessionKey = null
        format = "m3u8"
        attemptedTs = false
        firstHlsError = ""
        directHttp = false
    }
}
