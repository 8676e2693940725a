/*
 * Robolectric tests of the VOD details screens against stub servers with a logged-in session. They
 * cover the rich details activity for a movie and a series, and season and episode order in the
 * episode browser. They also cover the details dialog fetching info and running its play action. A
 * movie fixture and a series fixture are shared.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.content.Intent
import com.bravitro.xuiplayer.stubs.Screen
import com.bravitro.xuiplayer.stubs.StubServers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    private lateinit var servers: StubServers
    private val movie = XVod(201, "Filme Um", "10", "", 1_700_000_000L, "mp4", false)
    /**
     * The series fixture has the series flag set and no extension.
     */
    private val series = XVod(301, "Série Um", "20", "", 1_705_000_000L, "", true)

    @Before fun start() { servers = TestSupport.loggedIn() }
    @After fun stop() = servers.close()

    private fun details(item: XVod): StarkRichDetailsActivity {
        // A bare host activity launches the details screen, and the intent it started is built
        // into the real activity.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        StarkRichDetailsActivity.launch(host, item)
        return Robolectric.buildActivity(StarkRichDetailsActivity::class.java, TestSupport.nextActivity(host)).setup().get()
    }

    @Test fun richDetailsShowThePanelInfoAndPlayOrBrowse() {
        val film = details(movie)
        assertTrue(Screen.idleUntil(10_000) { TestSupport.text(film).contains("Um filme de ação.") })
        // For the movie the play button starts PlayerActivity; for the series the seasons button
        // opens the browser with id 301.
        TestSupport.click(film, "▶ Assistir agora")
        assertEquals(PlayerActivity::class.java.name, TestSupport.nextActivity(film).component?.className)
        val show = details(series)
        TestSupport.click(show, "▶ Ver temporadas")
        assertEquals(301, TestSupport.nextActivity(show).getIntExtra(StarkEpisodeBrowserActivity.ID, 0))
    }

    @Test fun episodeBrowserListsSeasonsAndEpisodesInOrder() {
        val intent = Intent(TestSupport.app, StarkEpisodeBrowserActivity::class.java)
            .putExtra(StarkEpisodeBrowserActivity.ID, 301).putExtra(StarkEpisodeBrowserActivity.NAME, "Série Um")
        val browser = Robolectric.buildActivity(StarkEpisodeBrowserActivity::class.java, intent).setup().get()
        assertTrue(Screen.idleUntil(10_000) { TestSupport.text(browser).contains("Piloto") })
        val screen = TestSupport.text(browser)
        // The screen text serves as the failure message. Seasons and episodes must appear in
        // ascending order.
        assertTrue(screen, screen.indexOf("Temporada 1") < screen.indexOf("Temporada 2") && screen.indexOf("Piloto") < screen.indexOf("Segundo"))
    }

    @Test fun vodDetailsDialogFetchesTheInfoAndRunsThePrimaryAction() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        var played = false
        // The dialog gets its own executor and an empty info cache, and the lambda stands in for
        // the play action.
        StarkVodDetails.show(host, movie, Executors.newSingleThreadExecutor(), HashMap<String, JSONObject>()) { played = true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(Screen.idleUntil(10_000) { Screen.text(dialog.window!!.decorView).contains("Um filme de ação.") })
        TestSupport.find(dialog.window!!.decorView, android.widget.TextView::class.java, "▶ Assistir agora")!!.performClick()
        // Running the action also dismisses the dialog.
        assertTrue(played && !dialog.isShowing)
    }
}
