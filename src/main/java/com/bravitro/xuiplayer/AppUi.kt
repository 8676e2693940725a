/*
 * Builds the app's themed widgets and drawables in code. The color constants feed background,
 * which makes a rounded, stroked GradientDrawable. The two focus builders stack several of these
 * into StateListDrawables keyed on view state, and button, label, edit and vertical apply them to
 * new views. Sizes pass through dp so they scale with screen density.
 */
package com.bravitro.xuiplayer

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

object AppUi {
    const val BACKGROUND = 0xFF0D0732.toInt()
    const val PANEL = 0xFF30156A.toInt()
    const val ACCENT = 0xFFA62DEC.toInt()
    const val MUTED = 0xFFD4C7EC.toInt()
    const val TEXT = 0xFFFFFFFF.toInt()

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 10 at density 2.625 gives 26.25
     * + 0.5 = 26.75, so 26.
     */
    fun Context.dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    fun isTelevision(ctx: Context): Boolean {
        val modeManager = ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return modeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Each call returns a new drawable, so views never share an instance. The corner radius is
     * fixed at 12, and only fill, border color and stroke width vary.
     */
    fun background(ctx: Context, color: Int = PANEL, borderColor: Int = 0xFF6A42B5.toInt(), strokeDp: Int = 1): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = ctx.dp(12).toFloat()
            setStroke(ctx.dp(strokeDp), borderColor)
        }

    fun focusBackground(ctx: Context): StateListDrawable {
        val focusedFill = 0xFF8B2FBE.toInt()
        val focusedBorder = 0xFFFFFF55.toInt()
        // StateListDrawable uses the first entry whose states match, so a view that is both
        // focused and selected shows the focused style. The empty state set matches everything and
        // must stay last.
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), background(ctx, focusedFill, focusedBorder))
            addState(intArrayOf(android.R.attr.state_pressed), background(ctx, focusedFill, focusedBorder))
            addState(intArrayOf(android.R.attr.state_activated), background(ctx, 0xFF6140A6.toInt(), 0xFFFFCC33.toInt()))
            addState(intArrayOf(android.R.attr.state_selected), background(ctx, 0xFF6140A6.toInt(), 0xFFFFCC33.toInt()))
            addState(intArrayOf(), background(ctx))
        }
    }

    // Cartões da grade: borda mais grossa no foco e no toque.
    fun gridFocusBackground(ctx: Context): StateListDrawable {
        val focusedFill = 0xFF9B30D9.toInt()
        val focusedBorder = 0xFFFFFF55.toInt()
        // Same order as focusBackground, with stroke 4 for focused and pressed, 3 for activated
        // and selected, and the default 1 otherwise.
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), background(ctx, focusedFill, focusedBorder, 4))
            addState(intArrayOf(android.R.attr.state_pressed), background(ctx, focusedFill, focusedBorder, 4))
            addState(intArrayOf(android.R.attr.state_activated), background(ctx, 0xFF6140A6.toInt(), 0xFFFFCC33.toInt(), 3))
            addState(intArrayOf(android.R.attr.state_selected), background(ctx, 0xFF6140A6.toInt(), 0xFFFFCC33.toInt(), 3))
            addState(intArrayOf(), background(ctx))
        }
    }

    fun button(ctx: Context, title: String): Button =
        Button(ctx).apply {
            text = title
            isAllCaps = false
            textSize = if (isTelevision(ctx)) 19f else 16f
            setTextColor(TEXT)
            minHeight = ctx.dp(if (isTelevision(ctx)) 56 else 48)
            setPadding(ctx.dp(16), ctx.dp(10), ctx.dp(16), ctx.dp(10))
            // Focused and pressed both get the ACCENT fill, but only focused gets a TEXT-colored
            // border. Activated and selected fall through to the default panel.
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), background(ctx, ACCENT, TEXT))
                addState(intArrayOf(android.R.attr.state_pressed), background(ctx, ACCENT))
                addState(intArrayOf(), background(ctx))
            }
            isFocusable = true
        }

    fun label(ctx: Context, value: String, size: Float = 17f, bold: Boolean = false): TextView =
        TextView(ctx).apply {
            text = value
            textSize = size
            setTextColor(TEXT)
            gravity = Gravity.CENTER_VERTICAL
            if (bold) setTypeface(null, android.graphics.Typeface.BOLD)
        }

    fun edit(ctx: Context, hintText: String): EditText =
        EditText(ctx).apply {
            hint = hintText
            textSize = if (isTelevision(ctx)) 20f else 17f
            setTextColor(TEXT)
            setHintTextColor(MUTED)
            isSingleLine = true
            background = background(ctx)
            setPadding(ctx.dp(16), ctx.dp(12), ctx.dp(16), ctx.dp(12))
            // Lets a tap give the field focus, not only key navigation.
            isFocusableInTouchMode = true
        }

    fun vertical(ctx: Context): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BACKGROUND)
        }

    /**
     * Full width and content height for a child of a vertical layout; top goes through dp, so
     * lineParams(ctx, 8) leaves an 8 dp gap.
     */
    fun lineParams(ctx: Context, top: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = ctx.dp(top)
        }
}
