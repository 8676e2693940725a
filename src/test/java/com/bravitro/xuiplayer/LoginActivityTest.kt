package com.bravitro.xuiplayer

import android.widget.EditText
import com.bravitro.xuiplayer.stubs.Screen
import com.bravitro.xuiplayer.stubs.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var servers: StubServers

    @Before fun start() { servers = StubServers.start() }
    @After fun stop() = servers.close()

    private fun fill(activity: LoginActivity, user: String, password: String) {
        // Relies on the tree order from TestSupport.all: the first three EditTexts are the URL,
        // the user and the password.
        val fields = TestSupport.all(activity.window.decorView, EditText::class.java)
        fields[0].setText(servers.panelUrl); fields[1].setText(user); fields[2].setText(password)
    }

    @Test fun loginSavesTheListAndOpensHome() {
        TestSupport.activate()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fill(activity, "demo", "demo123")
        TestSupport.click(activity, "Entrar")
        // A successful login finishes this screen; the test polls for up to 15 000 ms.
        assertTrue(Screen.idleUntil(15_000) { activity.isFinishing })
        assertEquals(HomeActivity::class.java.name, TestSupport.nextActivity(activity).component?.className)
        assertEquals("demo", AppSession.activeList(activity)?.username)
        // The expiry is cached in seconds; RulesTest shows that the same instant in milliseconds
        // is rejected.
        assertEquals(1_893_456_000L, StarkPlaylistExpiry.cachedExpiry(activity))
    }

    @Test fun refusedEmptyAndBlockedLoginsStayOnTheScreen() {
        TestSupport.activate()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fill(activity, "demo", "")
        TestSupport.click(activity, "Entrar")
        // This is checked right after the click with no idle wait, so the empty-password check
        // happens on the spot.
        assertTrue(TestSupport.text(activity).contains("Preencha usuário e senha."))
        fill(activity, "demo", "errada")
        TestSupport.click(activity, "Entrar")
        assertTrue(Screen.idleUntil(15_000) { TestSupport.text(activity).contains("Login recusado") })
        fill(activity, "vencido", "demo123")
        TestSupport.click(activity, "Entrar")
        assertTrue(Screen.idleUntil(15_000) { TestSupport.text(activity).contains("Login recusado") })
        // Neither refused login left a session behind.
        assertNull(AppSession.get(activity))
        // Without a licence the guard refuses before any request.
        activity.getSharedPreferences("stark_device_registration_v5", 0).edit().putString("license_status", "TRIAL_EXPIRED").commit()
        fill(activity, "demo", "demo123")
        TestSupport.click(activity, "Entrar")
        assertTrue(TestSupport.text(activity).contains("Os 5 dias grátis terminaram"))
        assertNull(AppSession.get(activity))
    }
}
