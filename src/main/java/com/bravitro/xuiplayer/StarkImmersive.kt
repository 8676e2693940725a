/*
 * Hides system bars for each activity and pads content around display cutouts. Pending delayed
 * hides and stuck-bar re-hides are tracked in two weak maps keyed by activity. Each activity
 * therefore has at most one of each queued, and cancelPending can remove them on destroy. Every
 * hide is posted to the decor view and checks again that the activity is still alive.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController

import java.util.WeakHashMap

object StarkImmersive {

    private const val REHIDE_DELAY_MS = 400L
    private const val STUCK_DELAY_MS = 3000L

    private val delayedHides = WeakHashMap<Activity, Runnable>()
    private val stuckRehides = WeakHashMap<Activity, Runnable>()
    private val basePaddings = WeakHashMap<View, IntArray>()

    fun hideBars(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        val decor: View = activity.window.decorView
        decor.post {
            if (activity.isFinishing || activity.isDestroyed) return@post
            // API 30+ uses the insets controller, and a swipe can bring the bars back temporarily.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val controller = activity.window.insetsController ?: return@post
                controller.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                val imeVisible =
                    decor.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true
                // While the keyboard is showing, only the status bar is hidden, leaving the
                // navigation bar.
                controller.hide(
                    if (imeVisible) WindowInsets.Type.statusBars() else WindowInsets.Type.systemBars(),
                )
            } else {
                // Older releases set legacy systemUiVisibility flags, OR-ed onto the existing ones
                // so that other flags stay set.
                @Suppress("DEPRECATION")
                decor.systemUiVisibility =
                    decor.systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
        }
    }

    fun hideBarsDelayed(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        val decor: View = activity.window.decorView
        // Cancels any earlier pending hide, so repeated calls (for example focus and then resume)
        // leave one hide 400 ms after the last call.
        delayedHides.remove(activity)?.let(decor::removeCallbacks)

        val hideLater = Runnable {
            // Clears its own entry when it runs, so the map holds only hides that are still
            // queued.
            delayedHides.remove(activity)
            hideBars(activity)
        }
        delayedHides[activity] = hideLater
        decor.postDelayed(hideLater, REHIDE_DELAY_MS)
    }

    fun installBarsWatcher(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val decor: View = activity.window.decorView
        // Replaces any existing insets listener on the decor view; cancelPending later clears it.
        decor.setOnApplyWindowInsetsListener { _, insets ->
            val imeVisible = insets.isVisible(WindowInsets.Type.ime())
            val barsVisible = insets.isVisible(WindowInsets.Type.systemBars())
            if (barsVisible && !imeVisible && !activity.isFinishing && !activity.isDestroyed) {
                // Schedules at most one re-hide per activity; further inset passes with visible
                // bars during the 3000 ms wait are ignored, not rescheduled.
                if (stuckRehides[activity] == null) {
                    val rehide = Runnable {
                        stuckRehides.remove(activity)
                        hideBars(activity)
                    }
                    stuckRehides[activity] = rehide
                    decor.postDelayed(rehide, STUCK_DELAY_MS)
                }
            }
            insets
        }
    }

    fun cancelPending(activity: Activity) {
        val decor: View = activity.window.decorView
        delayedHides.remove(activity)?.let(decor::removeCallbacks)
        stuckRehides.remove(activity)?.let(decor::removeCallbacks)
        decor.setOnApplyWindowInsetsListener(null)
    }

    fun installCutoutInsets(activity: Activity) {
        // Matched by simple class name, so any activity class named PlayerActivity is skipped.
        if (activity::class.java.simpleName == "PlayerActivity") return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val content = activity.findViewById<View>(android.R.id.content) ?: return

        // The original padding is captured once per content view, so each insets pass (and each
        // restart) adds cutout insets to it instead of stacking on earlier padding; a base top of
        // 8 plus a cutout of 80 stays 88 on every pass.
        val (baseLeft, baseTop, baseRight, baseBottom) = basePaddings.getOrPut(content) {
            intArrayOf(content.paddingLeft, content.paddingTop, content.paddingRight, content.paddingBottom)
        }

        content.setOnApplyWindowInsetsListener { view, insets ->
            val cutout = insets.displayCutout
            // With no cutout, each extra inset is 0 and the base padding is kept.
            val left = baseLeft + (cutout?.safeInsetLeft ?: 0)
            val top = baseTop + (cutout?.safeInsetTop ?: 0)
            val right = baseRight + (cutout?.safeInsetRight ?: 0)
            val bottom = baseBottom + (cutout?.safeInsetBottom ?: 0)
            // Padding is written only when it differs, so repeated passes with the same values do
            // nothing.
            if (view.paddingLeft != left || view.paddingTop != top ||
                view.paddingRight != right || view.paddingBottom != bottom
            ) {
                view.setPadding(left, top, right, bottom)
            }
            insets
        }
        // Requests an insets pass so the padding applies now, not only on the next system change.
        content.requestApplyInsets()
    }
}
