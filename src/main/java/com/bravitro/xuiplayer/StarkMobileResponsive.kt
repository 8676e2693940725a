/*
 * Classifies the device as a phone from its current configuration, then splits that by
 * orientation. isPhone rules out television UI mode and BlueStacks builds, found by substrings in
 * Build fields. It then treats a smallest width under 600 dp as a phone. The orientation helpers
 * call isPhone each time and re-read the configuration.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.content.res.Configuration
import android.os.Build

object StarkMobileResponsive {
    fun isPhone(activity: Activity): Boolean {
        val config = activity.resources.configuration
        if ((config.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) return false
        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase()
        val product = Build.PRODUCT.orEmpty().lowercase()
        val model = Build.MODEL.orEmpty().lowercase()
        val fingerprint = Build.FINGERPRINT.orEmpty().lowercase()
        if (listOf(manufacturer, product, model, fingerprint).any { it.contains("bluestacks") || it.contains("bstk") }) return false
        // A smallestScreenWidthDp of 0 means undefined, so the shorter side is used instead; a
        // 360x640 dp screen gives 360.
        val smallestWidth = config.smallestScreenWidthDp.takeIf { it > 0 } ?: minOf(config.screenWidthDp, config.screenHeightDp)
        // Zero is excluded, so an unknown size is not a phone, and 600 dp or wider is not either.
        return smallestWidth in 1..599
    }

    /**
     * Any orientation other than landscape, including undefined, counts as portrait.
     */
    fun isPortraitPhone(activity: Activity): Boolean =
        isPhone(activity) && activity.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

    fun isLandscapePhone(activity: Activity): Boolean =
        isPhone(activity) && activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
