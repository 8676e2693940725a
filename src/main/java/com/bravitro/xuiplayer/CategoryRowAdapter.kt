/*
 * Builds category rows that pair a name with a count. activity.categories and
 * activity.categoryTotals are read by the same position as the adapter's name list. The selected
 * category is marked through the activated state, which focusBackground draws with its own fill
 * and border.
 */
package com.bravitro.xuiplayer

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

internal class CategoryRowAdapter(
private val activity: ChannelsActivity,
list: List<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, list) {
/**
 * Ids come from the category id's hashCode and so do not depend on position, as hasStableIds
 * requires. A position with no category falls back to the position itself, so position 7 gives id
 * 7.
 */
override fun getItemId(position: Int): Long = activity.categories.getOrNull(position)?.id?.hashCode()?.toLong() ?: position.toLong()
override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
val v = convertView as? LinearLayout ?: LinearLayout(activity).apply {
orientation = LinearLayout.HORIZONTAL
gravity = Gravity.CENTER_VERTICAL
minimumHeight = activity.dp(42)
setPadding(activity.dp(if (activity.portraitPhone) 10 else 16), activity.dp(3), activity.dp(8), activity.dp(3))
background = AppUi.focusBackground(activity)
addView(AppUi.label(activity, "", 13f).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
addView(AppUi.label(activity, "", 13f).apply { gravity = Gravity.END; setTextColor(AppUi.MUTED) }, if (activity.portraitPhone) LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT) else LinearLayout.LayoutParams(activity.dp(56), WRAP_CONTENT))
}
(v.getChildAt(0) as TextView).text = getItem(position).orEmpty()
(v.getChildAt(1) as TextView).text = activity.categoryTotals.getOrElse(position) { 0 }.toString()
// Set on every bind, so a recycled row never keeps an earlier category's highlight.
v.isActivated = activity.categories.getOrNull(position)?.id == activity.selectedCategory
return v
}
override fun hasStableIds(): Boolean = true
}
