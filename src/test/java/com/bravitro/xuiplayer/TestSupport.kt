/*
 * Helpers that the tests call for three jobs. They write licence and login state straight into app
 * storage, run a catalog load that waits until it is finished, and look up views by their visible
 * text in a depth-first walk of the window's views. activate and login only write state, so tests
 * that build activities call them first.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravitro.xuiplayer.stubs.Screen
import com.bravitro.xuiplayer.stubs.StubServers
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: licence state, a logged-in list and views found by their text. */
object TestSupport {
    /**
     * A getter, so each test reads Robolectric's current Application.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Test code alone writes an active licence; the licence server stand-in always refuses. */
    fun activate() {
        app.getSharedPreferences("stark_device_registration_v5", 0).edit()
            .putString("license_status", "PERMANENT_ACTIVE")
            .putString("device_id", "STARK-0123456789ABCDEF01234567").commit()
    }

    fun login(panelUrl: String, user: String = "demo", password: String = "demo123"): Credentials {
        DnsConfig.refresh(app)
        val credentials = Credentials(user, password, panelUrl)
        // The list is stored among the saved lists and then made the active session.
        AppSession.upsertSavedList(app, credentials, panelUrl, null, false)
        AppSession.save(app, credentials)
        return credentials
    }

    /** Starts the stand-in servers with an active licence and the demo list logged in. */
    fun loggedIn(): StubServers = StubServers.start().also {
        activate()
        login(it.panelUrl)
    }

    fun loadCatalog() {
        StarkCatalogRepository.beginSession(app)
        StarkCatalogRepository.startBackgroundLoad(app, force = true)
        // check throws if the load has not finished within 20 000 ms.
        check(Screen.idleUntil(20_000) { StarkCatalogRepository.isBackgroundFinished() })
    }

    fun text(activity: Activity): String = Screen.text(activity.window.decorView)

    /**
     * Walks in pre-order: the root first, then each child's subtree in index order, so the results
     * follow layout order.
     */
    fun <T : View> all(root: View, type: Class<T>): List<T> =
        listOfNotNull(root.takeIf(type::isInstance)?.let(type::cast)) +
            ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), type) } } ?: emptyList())

    /**
     * A label matches as a prefix of the text; when a label is given, views that are not TextViews
     * never match.
     */
    fun <T : View> find(root: View, type: Class<T>, label: String? = null): T? =
        all(root, type).firstOrNull { label == null || (it as? TextView)?.text?.toString()?.startsWith(label) == true }

    fun click(activity: Activity, label: String) {
        val view = find(activity.window.decorView, TextView::class.java, label) ?: error("no view \"$label\" in:\n" + text(activity))
        view.performClick()
    }

    /**
     * Robolectric pops the intent, so each call gives the next started activity, and null once
     * none are left.
     */
    fun nextActivity(activity: Activity) = shadowOf(activity).nextStartedActivity
}
