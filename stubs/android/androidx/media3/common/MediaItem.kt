/*
 * Stand-in for androidx.media3's MediaItem: the media URL to play.
 */
package androidx.media3.common

class MediaItem private constructor(val uri: String) {
    companion object {
        @JvmStatic fun fromUri(uri: String): MediaItem = MediaItem(uri)
    }
}
