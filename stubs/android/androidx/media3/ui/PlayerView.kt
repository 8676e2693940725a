/*
 * Stand-in for androidx.media3's PlayerView: a plain black view that holds the player it shows
 * (there is no renderer here).
 */
package androidx.media3.ui

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer

class PlayerView(context: Context) : FrameLayout(context) {
    var player: ExoPlayer? = null
    var useController: Boolean = true

    init { setBackgroundColor(Color.BLACK) }
}
