/*
 * An Application class that hooks every activity's lifecycle to keep system bars hidden and
 * content clear of display cutouts. On creation it opts into short-edge cutout layout, adds a
 * window-focus listener that hides the bars again when focus returns, and installs the API 30+
 * bars watcher. On start it applies cutout padding. On resume it hides the bars at once and again
 * after a delay. On destroy it removes the focus listener and cancels pending hides in
 * StarkImmersive.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.view.ViewTreeObserver
import android.view.WindowManager

import de.blinkt.openvpn.core.ICSOpenVPNApplication

import java.util.WeakHashMap

class StarkImmersiveApp : ICSOpenVPNApplication(), Application.ActivityLifecycleCallbacks {

    /**
     * Keeps each activity's focus listener so it can be removed on destroy; weak keys do not keep
     * activities alive.
     */
    private val observers = WeakHashMap<Activity, ViewTreeObserver.OnWindowFocusChangeListener>()

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.window.attributes = activity.window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }

        val listener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            if (hasFocus) {
                StarkImmersive.hideBars(activity)
                // Also schedules a second hide after a delay, replacing any hide already pending
                // for this activity.
                StarkImmersive.hideBarsDelayed(activity)
            }
        }
        activity.window.decorView.viewTreeObserver.addOnWindowFocusChangeListener(listener)
        observers[activity] = listener

        // On Android 11+, detect when system bars reappear without focus
        // loss and plan delayed re-hides. No-op below API 30.
        StarkImmersive.installBarsWatcher(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        // Pad the content root by display-cutout insets.
        // Skipped for PlayerActivity.
        StarkImmersive.installCutoutInsets(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        StarkImmersive.hideBars(activity)
        StarkImmersive.hideBarsDelayed(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        observers.remove(activity)?.let { listener ->
            val vto = activity.window.decorView.viewTreeObserver
            // Only a live observer can have listeners removed; calling this on a dead observer
            // would throw.
            if (vto.isAlive) vto.removeOnWindowFocusChangeListener(listener)
        }
        StarkImmersive.cancelPending(activity)
    }

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityStopped(activity: Activity) = Unit
}
