/*
 * Supplies channel rows built in code, using a layout chosen by activity.portraitPhone: a centered
 * tile with the logo above the name, or a horizontal row with number, logo and name. A recycled
 * convertView keeps its children, and only their text and logo are rebound. The logo icon comes
 * from activity.showing at the same position as the adapter's string.
 */
package com.bravitro.xuiplayer

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

internal class ChannelRowAdapter(
private val activity: ChannelsActivity,
private val tv: Boolean,
list: List<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, list) {
override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
// The binding code reads children by index, so the tile's addView order must stay ImageView, then
// TextView.
if (activity.portraitPhone) {
val v = convertView as? LinearLayout ?: LinearLayout(activity).apply {
orientation = LinearLayout.VERTICAL
gravity = Gravity.CENTER
minimumHeight = activity.dp(88)
setPadding(activity.dp(6), activity.dp(8), activity.dp(6), activity.dp(8))
background = AppUi.focusBackground(activity)
addView(ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }, LinearLayout.LayoutParams(activity.dp(56), activity.dp(36)))
addView(AppUi.label(activity, "", 14f, true).apply { gravity = Gravity.CENTER; maxLines = 2 }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = activity.dp(4) })
}
// showing is read with getOrNull, so a position past its end gets an empty icon string instead of
// throwing.
StarkVisual.channelLogo(v.getChildAt(0) as ImageView, activity.showing.getOrNull(position)?.icon.orEmpty())
(v.getChildAt(1) as TextView).text = getItem(position).orEmpty()
return v
}
val v = convertView as? LinearLayout ?: LinearLayout(activity).apply {
orientation = LinearLayout.HORIZONTAL
gravity = Gravity.CENTER_VERTICAL
minimumHeight = activity.dp(if (tv) 42 else 48)
setPadding(activity.dp(9), activity.dp(3), activity.dp(9), activity.dp(3))
background = AppUi.focusBackground(activity)
// The row itself does not take focus, which leaves focus with the containing list.
isFocusable = false
addView(AppUi.label(activity, "", 12f).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL; setTextColor(AppUi.MUTED) }, LinearLayout.LayoutParams(activity.dp(38), WRAP_CONTENT).apply { rightMargin = activity.dp(8) })
addView(ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }, LinearLayout.LayoutParams(activity.dp(46), activity.dp(34)).apply { rightMargin = activity.dp(10) })
addView(AppUi.label(activity, "", if (tv) 14f else 16f).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
}
(v.getChildAt(0) as TextView).text = (position + 1).toString()
StarkVisual.channelLogo(v.getChildAt(1) as ImageView, activity.showing.getOrNull(position)?.icon.orEmpty())
(v.getChildAt(2) as TextView).text = getItem(position).orEmpty()
return v
}
}
