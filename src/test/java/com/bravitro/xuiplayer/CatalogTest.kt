/*
 * Robolectric tests of the catalog repository and store against stub servers. Each test starts
 * from a logged-in session with the catalog loaded. They check live paging, counts, search and
 * favourites, and the hiding of adult movie categories until unlocked. They also check rewriting
 * of stored sections and saving of list positions. Callback-style repository calls become plain
 * values through await.
 */
package com.bravitro.xuiplayer

import com.bravitro.xuiplayer.stubs.Screen
import com.bravitro.xuiplayer.stubs.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private lateinit var servers: StubServers
    private val app get() = TestSupport.app

    @Before fun start() {
        servers = TestSupport.loggedIn()
        TestSupport.loadCatalog()
    }
    @After fun stop() = servers.close()

    /**
     * Passes a callback that keeps the page and pumps the looper for up to ten seconds. If no page
     * arrives, the final non-null assertion throws.
     */
    private fun <T> await(call: ((StarkCatalogStore.Page<T>) -> Unit) -> Unit): StarkCatalogStore.Page<T> {
        var page: StarkCatalogStore.Page<T>? = null
        call { page = it }
        Screen.idleUntil(10_000) { page != null }
        return page!!
    }

    @Test fun livePagesSearchAndFavourites() {
        // Page 1 with size 2 is the second pair of the five channels. The counts are per category
        // id over the whole list.
        val second = await<XChannel> { StarkCatalogRepository.livePage(app, "__all__", 1, 2, "", it) }
        assertEquals(listOf(105, 102), second.items.map { it.id })
        assertEquals(5, second.total)
        assertEquals(mapOf("1" to 2, "2" to 2, "3" to 1), second.counts)
        assertEquals(listOf(102, 103), await<XChannel> { StarkCatalogRepository.livePage(app, "2", 0, 10, "ESPORTES", it) }.items.map { it.id })
        // The non-numeric favourite key x is stored too and does not show up as a channel.
        app.getSharedPreferences("favorites", 0).edit().putBoolean("103", true).putBoolean("x", true).commit()
        assertEquals(listOf(103), await<XChannel> { StarkCatalogRepository.livePage(app, "__favorites__", 0, 10, "", it) }.items.map { it.id })
    }

    @Test fun vodHidesAdultCategoriesFromAllAndRecentUntilUnlocked() {
        // 203 is recorded as recent, but its category 11 hides it from all and recent until
        // unlocked. Opening category 11 directly still lists it.
        StarkRecentItems.record(app, "movies", 203)
        assertEquals(setOf(201, 202), await<XVod> { StarkCatalogRepository.vodPage(app, false, "__all__", 0, 10, "", it) }.items.map { it.id }.toSet())
        assertEquals(0, await<XVod> { StarkCatalogRepository.vodPage(app, false, "__recent__", 0, 10, "", it) }.total)
        assertEquals(listOf(203), await<XVod> { StarkCatalogRepository.vodPage(app, false, "11", 0, 10, "", it) }.items.map { it.id })
        StarkAdultContent.unlock("11")
        assertEquals(listOf(203), await<XVod> { StarkCatalogRepository.vodPage(app, false, "__recent__", 0, 10, "", it) }.items.map { it.id })
        StarkAdultContent.lockAll()
        // After lockAll, the series section lists only 301 under all.
        assertEquals(listOf(301), await<XVod> { StarkCatalogRepository.vodPage(app, true, "__all__", 0, 10, "", it) }.items.map { it.id })
    }

    @Test fun storeRewritesRefreshLookupsAndExclusionsCanHideEveryCategory() {
        val film = XVod(1, "Um", "a", "", 1L, "mp4", false)
        // Each write wraps one item in begin, append and finish of section t. The rewrite with a
        // new name leaves a single record.
        fun write(item: XVod) {
            StarkCatalogStore.beginSection(app, "t")
            StarkCatalogStore.appendVod(app, "t", "a", listOf(item))
            StarkCatalogStore.finishSection(app, "t")
        }
        write(film)
        assertEquals(listOf(film), StarkCatalogStore.vodByIds(app, "t", listOf(1)))
        // Excluding category a hides the film from all, giving a total of 0.
        assertEquals(0, StarkCatalogStore.readVod(app, "t", "__all__", 0, 10, setOf("a")).total)
        write(film.copy(name = "Dois"))
        assertEquals("Dois", StarkCatalogStore.vodByIds(app, "t", listOf(1)).single().name)
    }

    @Test fun positionsAreSavedPerListAndDroppedForAnotherOne() {
        val scope = StarkCatalogRepository.scope(app, "live")
        // The 600-character query is cut to 512 and the negative first index is raised to 0. The
        // last field, 7, is not checked.
        StarkCatalogRepository.savePosition(app, "live", StarkCatalogPosition("2", "x".repeat(600), -4, 7), scope)
        val saved = StarkCatalogRepository.position(app, "live")
        assertEquals(Triple("2", 512, 0), Triple(saved.category, saved.query.length, saved.first))
        // A save under another scope leaves the position read for the current list unchanged.
        StarkCatalogRepository.savePosition(app, "live", StarkCatalogPosition("1"), "another-list")
        assertEquals("2", StarkCatalogRepository.position(app, "live").category)
        // clear brings back the default position.
        StarkCatalogRepository.clear(app)
        assertEquals(StarkCatalogPosition(), StarkCatalogRepository.position(app, "live"))
    }
}
