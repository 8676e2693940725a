/*
 * Robolectric tests of the browsing screen in a 960 by 600 landscape configuration, each starting
 * logged in with the catalog loaded. The live test covers late categories, preview fallback,
 * favourites, opening a channel, the PIN-locked category and search. The movie test covers the
 * details dialog starting PlayerActivity. Helpers open the screen for one section and collect its
 * list views.
 */
package com.bravitro.xuiplayer

import android.content.Intent
import android.widget.ListView
import com.bravitro.xuiplayer.stubs.Screen
import com.bravitro.xuiplayer.stubs.StubServers
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import mockwebserver3.Dispatcher
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h600dp-land")
class ChannelsActivityTest {
    private lateinit var servers: StubServers

    @Before fun start() {
        servers = TestSupport.loggedIn()
        TestSupport.loadCatalog()
    }
    @After fun stop() = servers.close()

    private fun open(section: String): ChannelsActivity {
        val intent = Intent(TestSupport.app, ChannelsActivity::class.java).putExtra("section", section)
        // setup drives the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(ChannelsActivity::class.java, intent).setup().get()
    }

    /**
     * The tests read the first list as the categories and the second as the items.
     */
    private fun lists(activity: ChannelsActivity) = TestSupport.all(activity.window.decorView, ListView::class.java)

    @Test fun liveChannelsPreviewFavouriteLockAndOpen() {
        // The categories answer only after the first page, and still get the page's counts.
        val categoriesHeld = CountDownLatch(1)
        val panel = servers.panel.dispatcher
        // The wrapper holds back only the live categories request, for up to ten seconds, then
        // passes every request to the original dispatcher.
        servers.panel.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = panel.dispatch(request.also {
                if (it.url.queryParameter("action") == "get_live_categories") categoriesHeld.await(10, TimeUnit.SECONDS)
            })
        }
        val activity = open("live")
        // All five channels must appear while the categories are still held back.
        assertTrue(Screen.idleUntil(10_000) { activity.showing.size == 5 })
        categoriesHeld.countDown()
        assertTrue(Screen.idleUntil(10_000) { activity.categories.size == 6 })
        // Three fixed entries come before the panel's three categories, and the all entry totals
        // the five channels.
        assertEquals(listOf("__all__", "__favorites__", "__recent__", "1", "2", "3"), activity.categories.map { it.id })
        assertEquals(5, activity.categoryTotals.firstOrNull())
        // m3u8 is refused for this channel, so the preview falls back to ts and keeps playing.
        activity.showPreview(activity.showing.first { it.id == 103 }, "m3u8")
        assertTrue(Screen.idleUntil(10_000) { activity.previewFallback && StarkPlayerHolder.format == "ts" })
        // A condition that never holds just runs the looper for a full second, so the title is
        // checked after playback settles.
        Screen.idleUntil(1_000) { false }
        assertEquals("Esportes Só TS", activity.previewTitle?.text.toString())
        activity.showPreview(activity.showing.first { it.id == 105 }, "m3u8")
        // Channel 105 gets no playable stream, so the preview title ends with the unavailable
        // notice.
        assertTrue(Screen.idleUntil(10_000) { activity.previewTitle?.text.toString().endsWith("Prévia indisponível") })
        val (categoryList, items) = lists(activity)
        // A long click on row 1 favourites 105. A click on row 0 then starts the player for 101
        // and records it as recent.
        items.onItemLongClickListener.onItemLongClick(items, null, 1, 0)
        assertTrue(activity.getSharedPreferences("favorites", 0).contains("105"))
        items.performItemClick(null, 0, 0)
        val started = TestSupport.nextActivity(activity)
        assertEquals(101, started.getIntExtra("channel_id", 0))
        assertEquals(101, StarkRecentItems.list(activity, "live").first().id)
        // The adult category asks for the PIN before it opens.
        categoryList.performItemClick(null, 5, 0)
        // A zero wait with a true condition just flushes pending main-looper work so the dialog
        // exists.
        Screen.idleUntil(0) { true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        TestSupport.all(dialog.window!!.decorView, android.widget.EditText::class.java).first().setText("0000")
        Screen.idleUntil(0) { true }
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(Screen.idleUntil(10_000) { activity.selectedCategory == "3" && activity.showing.map { it.id } == listOf(104) })
        // With search text set, choosing all still lists only 104.
        TestSupport.find(activity.window.decorView, android.widget.EditText::class.java)!!.setText("adulto")
        categoryList.performItemClick(null, 0, 0)
        assertTrue(Screen.idleUntil(10_000) { activity.showing.map { it.id } == listOf(104) && activity.selectedCategory == "__all__" })
    }

    @Test fun moviesOpenTheDetailsAndPlayWithResume() {
        val activity = open("movies")
        assertTrue(Screen.idleUntil(10_000) { activity.showing.size == 2 })
        // The second list holds the movies; clicking the first opens the details dialog.
        lists(activity)[1].performItemClick(null, 0, 0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        TestSupport.find(dialog.window!!.decorView, android.widget.TextView::class.java, "▶ Assistir agora")!!.performClick()
        val started = TestSupport.nextActivity(activity)
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertEquals("movie", started.getStringExtra("kind"))
        assertEquals(activity.showing[0].id, started.getIntExtra("channel_id", 0))
    }
}
