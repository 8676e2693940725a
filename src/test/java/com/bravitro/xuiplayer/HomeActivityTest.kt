package com.bravitro.xuiplayer

import android.graphics.Insets
import android.view.DisplayCutout
import android.view.View
import android.view.WindowInsets
import com.bravitro.xuiplayer.stubs.Screen
import com.bravitro.xuiplayer.stubs.StubServers
import org.json.JSONObject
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
class HomeActivityTest {
    private lateinit var servers: StubServers

    @Before fun start() { servers = StubServers.start() }
    @After fun stop() = servers.close()

    @Test fun homeLoadsTheCatalogRunsTheVpnAndLogsOut() {
        TestSupport.activate()
        TestSupport.login(servers.panelUrl)
        // The profile is saved before the activity is built, so the home screen can show it by the
        // name that the VPN assertions below look for.
        StarkVpn.saveFromJson(TestSupport.app, JSONObject().put("name", "VPN local").put("config", "client\n"))
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(Screen.idleUntil(20_000) { TestSupport.text(activity).contains("Catálogo atualizado") })
        // A display cutout pads the content once, also after the user leaves and comes back.
        val content = activity.findViewById<View>(android.R.id.content)
        val top = content.paddingTop
        val cutout = WindowInsets.Builder().setDisplayCutout(DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null)).build()
        content.dispatchApplyWindowInsets(cutout)
        // With an 80 px top cutout, the padding must end at top + 80 after the restart, not at top
        // + 160 from adding the inset twice.
        controller.pause().stop().restart().start().resume()
        content.dispatchApplyWindowInsets(cutout)
        assertEquals(top + 80, content.paddingTop)
        val screen = TestSupport.text(activity)
        assertTrue(screen, screen.contains("Filme Dois") && screen.contains("Série Um"))
        assertTrue(screen.contains("Validade da lista"))
        TestSupport.click(activity, "Ligar VPN")
        assertTrue(TestSupport.text(activity).contains("VPN local • Conectada"))
        TestSupport.click(activity, "Desligar VPN")
        assertTrue(TestSupport.text(activity).contains("VPN local • Desligada"))
        TestSupport.click(activity, "Filmes")
        assertEquals("movies", TestSupport.nextActivity(activity).getStringExtra("section"))
        TestSupport.click(activity, "Trocar lista")
        // Switching list clears the session as well as opening login.
        assertNull(AppSession.get(activity))
        assertEquals(LoginActivity::class.java.name, TestSupport.nextActivity(activity).component?.className)
    }

    @Test fun blockedLicenceSendsHomeBackToLogin() {
        TestSupport.login(servers.panelUrl)
        // No activate() call here: the status is written directly as TRIAL_EXPIRED, which the
        // guard blocks.
        TestSupport.app.getSharedPreferences("stark_device_registration_v5", 0).edit().putString("license_status", "TRIAL_EXPIRED").commit()
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Home is already finishing during setup.
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, TestSupport.nextActivity(activity).component?.className)
    }
}
