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
        a: Activity,
        v: Int,
    ) = StarkVisual.dp(a, v)

    fun label(
        a: Activity,
        value: String,
        size: Float,
        bold: Boolean = false,
    ): TextView =
        TextView(a).apply {
            text = value
            textSize = size
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER_VERTICAL
            // Passing a null typeface keeps the current family and only switches the style to
            // bold.
            if (bold) setTypeface(null, Typeface.BOLD)
        }

    fun rounded(
        a: Activity,
        color: Int = 0xD0320B64.toInt(),
    ) = GradientDrawable().apply {
        setColor(color)
        // Radius and stroke width are converted from dp on each call, and each call returns a new
        // drawable, so views do not share one background.
        cornerRadius = dp(a, 12).toFloat()
        setStroke(dp(a, 1), 0xFF7143B7.toInt())
    }

    fun button(
        a: Activity,
        value: String,
    ): Button =
        AppUi.button(a, value).apply {
            textSize = 15f
            minHeight = dp(a, 43)
            setPadding(dp(a, 13), dp(a, 6), dp(a, 13), dp(a, 6))
        }

    fun fullScreen(a: Activity) {
        a.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
        )
        // Both system bars get the same color as the detail screen's root background, so they
        // blend with the content.
        a.window.navigationBarColor = 0xFF0B092A.toInt()
        a.window.statusBarColor = 0xFF0B092A.toInt()
    }

    fun labelImage(
        a: Activity,
        url: String,
        scale: ImageView.ScaleType,
    ): ImageView =
        ImageView(a).apply {
            scaleType = scale
            setBackgroundColor(0xFF20113E.toInt())
            // Loading starts as soon as the view is built; callers such as render later call
            // StarkVisual.poster again on the same view to show a different image.
            StarkVisual.poster(this, url)
        }
}
