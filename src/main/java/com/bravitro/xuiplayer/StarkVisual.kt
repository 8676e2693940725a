/*
 * Shared look: dp sizes, the yellow accent, the focus ring of lists, and images fetched off the main
 * thread into ImageViews. The view's tag holds the requested URL, so a late answer for an earlier URL
 * is dropped.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object StarkVisual {
    /**
     * Fully opaque ARGB accent used for the focus ring.
     */
    const val yellow = 0xFFFFCC33.toInt()

    /**
     * At most three image downloads run at once, shared by every view.
     */
    private val loader = Executors.newFixedThreadPool(3)

    fun dp(activity: Activity, value: Int): Int = with(AppUi) { activity.dp(value) }

    fun focusRing(ctx: Context): StateListDrawable {
        val ring = GradientDrawable().apply {
            // Sizes scale with display density: at density 2 the corner radius is 16 px and the
            // stroke 6 px.
            cornerRadius = 8 * ctx.resources.displayMetrics.density
            setStroke((3 * ctx.resources.displayMetrics.density).toInt(), yellow)
        }
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), ring)
            addState(intArrayOf(android.R.attr.state_pressed), ring)
            // The empty state set matches every other state and draws an empty drawable, so
            // unfocused rows show no ring.
            addState(intArrayOf(), GradientDrawable())
        }
    }

    /**
     * A null URL becomes empty, which keeps the placeholder.
     */
    fun poster(view: ImageView, url: String?) = load(view, url.orEmpty(), R.drawable.stark_grid)

    fun channelLogo(view: ImageView, url: String) = load(view, url, R.drawable.stark_launcher)

    private fun load(view: ImageView, url: String, placeholder: Int) {
        // The tag is set first, so a later call on the same view makes results for older URLs fail
        // the check when posted.
        view.tag = url
        view.setImageResource(placeholder)
        // Only http and https URLs are fetched; anything else keeps the placeholder.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        loader.execute {
            val bitmap = runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 5_000
                connection.readTimeout = 8_000
                try {
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    connection.disconnect()
                }
            }.getOrNull() ?: return@execute
            // The bitmap is set on the view's thread, and only if the view still asks for this
            // URL.
            view.post { if (view.tag == url) view.setImageBitmap(bitmap) }
        }
    }
}
