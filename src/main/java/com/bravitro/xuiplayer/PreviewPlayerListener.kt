/*
 * Handles preview playback errors. While activity.previewFallback is false, a failed m3u8 preview
 * sets the flag and retries the channel as ts. Any other failure marks the preview unavailable in
 * the title.
 */
package com.bravitro.xuiplayer

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class PreviewPlayerListener(
    private val extension: String,
    private val activity: ChannelsActivity,
    private val channel: XChannel
) : Player.Listener {

    override fun onPlayerError(error: PlaybackException) {
        if (extension == "m3u8" && !activity.previewFallback) {
            activity.previewFallback = true
            activity.previewFirstHlsError = "erro ${error.errorCode}"
            // The retry is posted and checks the channel id first, so it is dropped if another
            // channel is being previewed by then.
            activity.previewView?.post {
                if (activity.previewChannel?.id == channel.id) activity.showPreview(channel, "ts")
            }
        } else {
            activity.previewTitle?.text = "${channel.name} • Prévia indisponível"
        }
    }
}
