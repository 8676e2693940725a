/*
 * Provides small view factories for the rich detail screen, each building a widget with the dark
 * palette and dp-based sizes used there. Pixel conversion and image loading are delegated to
 * StarkVisual and the base button to AppUi; callers then set layout params themselves.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

object StarkRichUi {
    fun dp(
        activity: Activity,
        value: Int,
    ) = StarkVisual.dp(activity, value)

    fun label(
        activity: Activity,
        value: String,
        size: Float,
        bold: Boolean = false,
    ): TextView =
        TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER_VERTICAL
            // Passing a null typeface keeps the current family and only switches the style to
            // bold.
            if (bold) setTypeface(null, Typeface.BOLD)
        }

    fun rounded(
        activity: Activity,
        color: Int = 0xD0320B64.toInt(),
    ) = GradientDrawable().apply {
        setColor(color)
        // Radius and stroke width are converted from dp on each call, and each call returns a new
        // drawable, so views do not share one background.
        cornerRadius = dp(activity, 12).toFloat()
        setStroke(dp(activity, 1), 0xFF7143B7.toInt())
    }

    fun button(
        activity: Activity,
        value: String,
    ): Button =
        AppUi.button(activity, value).apply {
            textSize = 15f
            minHeight = dp(activity, 43)
            setPadding(dp(activity, 13), dp(activity, 6), dp(activity, 13), dp(activity, 6))
        }

    fun fullScreen(activity: Activity) {
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
        )
        // Both system bars get the same color as the detail screen's root background, so they
        // blend with the content.
        activity.window.navigationBarColor = 0xFF0B092A.toInt()
        activity.window.statusBarColor = 0xFF0B092A.toInt()
    }

    fun labelImage(
        activity: Activity,
        url: String,
        scale: ImageView.ScaleType,
    ): ImageView =
        ImageView(activity).apply {
            scaleType = scale
            setBackgroundColor(0xFF20113E.toInt())
            // Loading starts as soon as the view is built; callers such as render later call
            // StarkVisual.poster again on the same view to show a different image.
            StarkVisual.poster(this, url)
        }
}
