/*
 * Robolectric tests of the control-plane features against stub servers, which each test starts and
 * closes. They cover assigned-list sync with its VPN profile, refused registration and licence
 * status, and the threading of ID recovery. They also cover DNS failover and the DoH client. The
 * failover test swaps in servers that read an edited copy of the stub files.
 */
package com.bravitro.xuiplayer

import android.os.Looper
import com.bravitro.xuiplayer.stubs.Screen
import com.bravitro.xuiplayer.stubs.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ControlPlaneTest {
    private lateinit var servers: StubServers
    private val app get() = TestSupport.app

    @Before fun start() { servers = StubServers.start() }
    @After fun stop() = servers.close()

    @Test fun assignedListsSyncSavesThePanelListsAndTheVpn() {
        AppSession.save(app, Credentials("demo", "demo123", servers.panelUrl))
        var synced = false
        val listener = { synced = true }
        StarkAssignedLists.addOnSyncedListener(listener)
        // The sync is given 8 000 ms and must report true. The listener firing is then awaited
        // separately on the looper.
        assertTrue(StarkAssignedLists.fetchSync(app, "demo", 8_000L))
        assertTrue(Screen.idleUntil(5_000) { synced })
        StarkAssignedLists.removeOnSyncedListener(listener)
        // One list remains, marked managed, named and pointing at the stub panel. The VPN profile
        // from the reply is stored too.
        val list = AppSession.lists(app).single()
        assertTrue(list.managed)
        assertEquals("Lista do painel" to servers.panelUrl, list.name to list.dns)
        assertEquals("VPN local", StarkVpn.config(app)?.name)
    }

    @Test fun registrationIsRefusedAndAnActiveLicenceDoesNotSurviveIt() {
        // A fixed device id and an active licence are set before the login screen starts, so the
        // refusal must override them.
        Screen.device("3f2a9c41d07be615")
        TestSupport.activate()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(Screen.idleUntil(15_000) { TestSupport.text(activity).contains("ID do aparelho: STARK-") })
        assertEquals("TRIAL_EXPIRED", app.getSharedPreferences("stark_device_registration_v5", 0).getString("license_status", null))
        assertTrue(StarkLicenseGuard.isBlocked(app))
        assertTrue(TestSupport.text(activity).contains("Os 5 dias grátis terminaram"))
    }

    @Test fun idRecoveryRunsOffTheMainThreadAndIsNotRecovered() {
        app.getSharedPreferences("stark_device_registration_v5", 0).edit().putString("license_status", "NOT_REGISTERED").commit()
        val credentials = Credentials("demo", "demo123", servers.panelUrl)
        // On the main thread the call throws IllegalStateException; on a worker thread it returns
        // false.
        assertTrue(runCatching { StarkIdAutoRecovery247.runForNewInstallation(app, credentials) }.exceptionOrNull() is IllegalStateException)
        assertFalse(Executors.newSingleThreadExecutor().submit<Boolean> { StarkIdAutoRecovery247.runForNewInstallation(app, credentials) }.get())
        assertEquals(Looper.getMainLooper(), Looper.myLooper())
    }

    @Test fun dnsComesFromTheControlPlaneAndFailsOverToTheNextServer() {
        val dir = File(System.getProperty("java.io.tmpdir"), "xui-failover").apply { mkdirs() }
        File("stubs/server/catalog.json").copyTo(File(dir, "catalog.json"), overwrite = true)
        File(dir, "control-plane.json").writeText(File("stubs/server/control-plane.json").readText()
            .replace("\"dns_list\": [", "\"dns_list\": [{\"url\": \"http://127.0.0.1:9\", \"name\": \"Morto\"}, "))
        servers.close()
        servers = StubServers.start(dir)
        DnsConfig.refresh(app)
        DnsConfig.resetActive()
        assertEquals(listOf("http://127.0.0.1:9", servers.panelUrl), DnsConfig.orderedCandidates())
        // The user vencido fails. The state is reset before the demo login so it starts again from
        // the first candidate.
        assertFalse(XtreamApi.authenticate(Credentials("vencido", "demo123")))
        DnsConfig.resetActive()
        assertTrue(XtreamApi.authenticate(Credentials("demo", "demo123")))
        // Once the working server answers, it becomes current and moves to the front of the
        // candidates.
        assertEquals(servers.panelUrl, DnsConfig.current())
        assertEquals(servers.panelUrl, DnsConfig.orderedCandidates().first())
    }

    @Test fun dohLookupFallsBackToTheSystemResolver() {
        // The request goes to localhost on the panel's port through the DoH client and must still
        // get the auth 1 reply.
        val request = okhttp3.Request.Builder().url("http://localhost:${servers.panel.port}/player_api.php?username=demo&password=demo123").build()
        StarkDoh.client.newCall(request).execute().use { assertTrue(it.body.string().contains("\"auth\":1")) }
    }
}
