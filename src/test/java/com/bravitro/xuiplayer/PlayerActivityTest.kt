package com.bravitro.xuiplayer

import android.content.Intent
import com.bravitro.xuiplayer.stubs.Screen
import com.bravitro.xuiplayer.stubs.StubServers
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private lateinit var servers: StubServers

    @Before fun start() { servers = TestSupport.loggedIn() }
    @After fun stop() = servers.close()

    private fun player(kind: String, id: Int, name: String, ext: String) =
        Intent(TestSupport.app, PlayerActivity::class.java).putExtra("kind", kind).putExtra("channel_id", id)
            .putExtra("channel_name", name).putExtra("extension", ext)

    @Test fun liveStepsThroughChannelsFallsBackToTsAndReportsFailure() {
        // The bound order fixes the neighbours: 102 has 101 before it and 103 after it.
        StarkLiveChannelSequence.bind(listOf(XChannel(101, "Canal Notícias", "1", ""), XChannel(102, "Canal Esportes", "2", ""),
            XChannel(103, "Esportes Só TS", "2", ""), XChannel(105, "Canal Fora do Ar", "1", "")))
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, player("live", 102, "Canal Esportes", "m3u8")).setup().get()
        assertTrue(TestSupport.text(activity).contains("◀ Canal Notícias"))
        TestSupport.click(activity, "Esportes Só TS ▶")
        assertTrue(Screen.idleUntil(10_000) { StarkPlayerHolder.attemptedTs })
        // Idles for 1 500 ms with a condition that never holds, giving a late failure time to show
        // before the check.
        Screen.idleUntil(1_500) { false }
        assertFalse(TestSupport.text(activity).contains("Não foi possível reproduzir"))
        TestSupport.click(activity, "Canal Fora do Ar ▶")
        assertTrue(Screen.idleUntil(10_000) { TestSupport.text(activity).contains("Não foi possível reproduzir Canal Fora do Ar") })
    }

    @Test fun vodResumesSavesItsPositionAndGoesToTheNextEpisode() {
        val movie = Robolectric.buildActivity(PlayerActivity::class.java, player("movie", 201, "Filme Um", "mp4").putExtra("resume_position_ms", 60_000L)).setup()
        Screen.idleUntil(1_000) { false }
        movie.pause()
        // Playback started at 60 000 ms, so after a second of play the saved position must be at
        // least that.
        assertTrue(StarkResumePosition.load(TestSupport.app, "demo", "movie", 201)!!.positionMs >= 60_000L)
        val series = Robolectric.buildActivity(PlayerActivity::class.java, player("series", 3011, "Piloto", "mp4")
            .putExtra("vod_episode_ids", intArrayOf(3011, 3012)).putExtra("vod_episode_names", arrayOf("Piloto", "Segundo"))
            .putExtra("vod_episode_exts", arrayOf("mp4", "mp4"))).setup().get()
        TestSupport.click(series, "Próximo episódio")
        assertTrue(TestSupport.text(series).startsWith("Segundo"))
        // Segundo is the last id in the list, so no next button is offered.
        assertFalse(TestSupport.text(series).contains("Próximo episódio"))
    }
}
