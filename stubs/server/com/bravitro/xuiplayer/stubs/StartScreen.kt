/*
 * The start command's launcher (README): starts the stand-in servers, opens LoginActivity under
 * Robolectric as the device's launcher would, waits for the device registration to answer and
 * prints what the screen shows. Run it with `mvn -B -q test -Dtest=StartScreen`.
 */
package com.bravitro.xuiplayer.stubs

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravitro.xuiplayer.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartScreen {
    @Test
    fun start() {
        StubServers.start().use { servers ->
            println("Painel: ${servers.panelUrl}  Plano de controlo: ${servers.controlUrl}")
            Screen.device("3f2a9c41d07be615")
            val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            Screen.idleUntil(15_000) { Screen.text(activity.window.decorView).contains("STARK-") }
            println("---- ecrã ----")
            println(Screen.text(activity.window.decorView))
        }
    }
}

/** Reads a screen as text and runs the main looper while background work answers. */
object Screen {
    fun text(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is TextView -> view.text.toString().let { if (it.isBlank()) "" else "$it\n" }
        view is ViewGroup -> (0 until view.childCount).joinToString("") { text(view.getChildAt(it)) }
        else -> ""
    }

    /** The device's ANDROID_ID, which a JVM does not have. */
    fun device(androidId: String) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, androidId)
    }

    fun idleUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() >= end) return false
            Thread.sleep(50)
        }
    }
}
