/*
 * Manages the catalog of live channels, movies and series. A single background worker downloads
 * each section into a staged on-disk store, and a three-thread pool answers paged reads and posts
 * results to the main thread. Memory holds the home screen data (favorites plus the 20 newest
 * movies and series) and the category lists, per credential key. A generation counter links each
 * background load to the latest start, list switch or clear, so an outdated load stops publishing
 * and aborts its stream. Listeners get progress, store changes, errors, home data and completion
 * on the main thread, and a new listener is replayed the last known state. Navigation and scroll
 * positions are saved in preferences under the same credential and section key.
 */
package com.bravitro.xuiplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import android.util.Base64
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.GridView
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Process-wide singleton, so every screen that calls it shares its maps, flags and executors.
 */
object StarkCatalogRepository {
    /**
     * Preference file that holds the saved navigation positions; clear() empties it.
     */
    private const val UI_PREFS = "stark_catalog_navigation_v1"

    /**
     * Shared with the cache engine and used for direct reads and the fast home recompute;
     * background downloads run on loaderWorker, so page reads never wait behind a download.
     */
    private val workers = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Guards dnsChecked and dnsCheckedAt, which are plain fields and are read and written only
     * inside this lock.
     */
    private val dnsLock = Any()
    /**
     * A single thread runs background loads one after another; a new load queued while an older
     * one streams starts only after the older one returns, which happens at its next item once the
     * generation has changed.
     */
    private val loaderWorker = Executors.newSingleThreadExecutor()
    private val loadListeners = mutableSetOf<LoadListener>()
    /**
     * Held whenever loadGeneration is bumped together with backgroundLoading and
     * backgroundFinished, so the three change as one step.
     */
    private val loadLock = Any()
    /**
     * Section keys whose staging was committed in this process; a hit lets a non-forced load skip
     * that section, and only clear() empties it.
     */
    private val loadedScopes = mutableSetOf<String>()
    private val categoriesCache = HashMap<String, List<XCategory>>()
    /**
     * Keyed by the live-section key of a credential (homeBase), so each account and DNS keeps
     * its own favorites and top lists.
     */
    private val homeData = HashMap<String, HomeData>()
    @Volatile private var engine: StarkCatalogCache? = null
    /**
     * Bumped by onListSwitch, clear and each new background load; a running load compares its
     * captured value with this to decide whether it is still current.
     */
    @Volatile private var loadGeneration = 0
    @Volatile private var backgroundLoading = false
    @Volatile private var backgroundFinished = false
    /**
     * The base whose home data feeds the last* fields below; home data computed for any other base
     * is only stored in the map.
     */
    @Volatile private var currentHomeBase = ""
    /**
     * The last* fields are the snapshot that addLoadListener replays, so a screen that registers
     * late sees the current state at once.
     */
    @Volatile private var lastFavorites: List<XChannel> = emptyList()
    @Volatile private var lastTopMovies: List<XVod> = emptyList()
    @Volatile private var lastTopSeries: List<XVod> = emptyList()
    @Volatile private var lastProgressSection = ""
    @Volatile private var lastProgressLoaded = 0
    private var dnsChecked = false
    private var dnsCheckedAt = 0L

    /**
     * Double-checked lazy creation: the volatile engine is read without a lock, and the second
     * check inside synchronized stops two threads from each building a cache.
     */
    private fun cache(context: Context): StarkCatalogCache =
        engine ?: synchronized(this) {
            engine ?: StarkCatalogCache(
                File(context.applicationContext.noBackupFilesDir, "stark_catalog_v1"),
                workers,
                { main.post(it) },
                { System.currentTimeMillis() },
                3,
            ).also { engine = it }
        }

    /**
     * Configures DnsConfig before reading its current value, so the key combines the active DNS,
     * username, password and section; positions, categories and stored catalogs all use this key.
     */
    private fun key(context: Context, credentials: Credentials, section: String): String {
        DnsConfig.configured(context)
        return StarkCatalogCache.key(DnsConfig.current(), credentials.username, credentials.password, section)
    }

    /**
     * The first call in a session always refreshes; later calls refresh only when forced and more
     * than 1 s has passed. Example: checked at 10 000 ms, a forced call at 10 500 ms is skipped
     * and one at 11 200 ms refreshes.
     */
    private fun refreshDns(context: Context, force: Boolean) {
        synchronized(dnsLock) {
            val now = SystemClock.elapsedRealtime()
            if (!dnsChecked || (force && now - dnsCheckedAt > 1_000)) {
                DnsConfig.refresh(context)
                dnsChecked = true
                // The time is taken again after the refresh, so the duration of the refresh itself
                // does not count toward the 1 s window.
                dnsCheckedAt = SystemClock.elapsedRealtime()
            }
        }
    }

    /**
     * Resetting dnsChecked makes the next load of the new session refresh DNS at least once, even
     * when it is not forced.
     */
    fun beginSession(context: Context) {
        cache(context).beginSession()
        synchronized(dnsLock) { dnsChecked = false }
    }

    // Guarda, POR CREDENCIAL (mesma chave do catálogo), o que a tela inicial
    // precisa: favoritos, e o TOP 20 por adicionados de filmes e séries.
    private data class HomeData(
        val favorites: List<XChannel>,
        val movies: List<XVod>,
        val series: List<XVod>,
    )

    /**
     * Thrown from inside the stream callback to unwind it; it is caught before the generic
     * Exception handler, so an aborted section is never retried or reported as an error.
     */
    private class LoadAborted : IOException("Background load aborted")

    private fun homeBase(context: Context, credentials: Credentials): String =
        key(context, credentials, "live")

    private fun isLoaded(scope: String): Boolean =
        synchronized(loadedScopes) { scope in loadedScopes }

    private fun markLoaded(scope: String) {
        synchronized(loadedScopes) { loadedScopes.add(scope) }
    }

    /**
     * Bumping the generation makes any running load stop publishing and abort at its next item;
     * the home snapshot then switches to the cached data of the new credential, or to empty lists.
     * No new load is started here.
     */
    fun onListSwitch(context: Context, credentials: Credentials) {
        synchronized(loadLock) {
            loadGeneration += 1
            backgroundLoading = false
            backgroundFinished = false
        }
        val base = homeBase(context, credentials)
        currentHomeBase = base
        val data = synchronized(homeData) { homeData[base] }
        lastFavorites = data?.favorites ?: emptyList()
        lastTopMovies = data?.movies ?: emptyList()
        lastTopSeries = data?.series ?: emptyList()
        lastProgressSection = ""
        lastProgressLoaded = 0
    }

    /**
     * The snapshot is read on the caller's thread before posting, so the replay shows the state at
     * registration time; one runCatching wraps the three replays, so an exception in an earlier
     * callback skips the later ones.
     */
    fun addLoadListener(listener: LoadListener) {
        synchronized(loadListeners) { loadListeners.add(listener) }
        // Reenvia ao novo ouvinte o último estado conhecido, sem esperar o próximo lote.
        val favorites = lastFavorites
        val movies = lastTopMovies
        val series = lastTopSeries
        val section = lastProgressSection
        val loaded = lastProgressLoaded
        val finished = backgroundFinished
        main.post {
            runCatching {
                // Progress is replayed only when some load has reported a section since the last
                // switch or clear.
                if (section.isNotEmpty()) listener.onProgress(section, loaded)
                if (favorites.isNotEmpty() || movies.isNotEmpty() || series.isNotEmpty()) {
                    listener.onHomeData(favorites, movies, series)
                }
                if (finished) listener.onFinished()
            }
        }
    }
    fun removeLoadListener(listener: LoadListener) {
        synchronized(loadListeners) { loadListeners.remove(listener) }
    }
    fun isBackgroundFinished(): Boolean = backgroundFinished
    /**
     * Mutable lists filled by the running load; they are seeded from existing home data, so
     * sections that are skipped keep their earlier top lists and favorites.
     */
    private class LoadState(
        val favorites: MutableList<XChannel>,
        val movies: MutableList<XVod>,
        val series: MutableList<XVod>,
    )

    /**
     * The listener set is copied under its lock and one runnable is posted; each listener runs in
     * its own runCatching, so one that throws does not stop the others. A listener added after the
     * copy misses this event but gets the replay.
     */
    private fun postLoad(action: (LoadListener) -> Unit) {
        val listeners = synchronized(loadListeners) { loadListeners.toList() }
        main.post { listeners.forEach { runCatching { action(it) } } }
    }

    /**
     * Returns at once without a session. A non-forced call whose three sections are already loaded
     * only recomputes home data; otherwise it starts a new generation and downloads the sections
     * that need it on loaderWorker.
     */
    fun startBackgroundLoad(context: Context, force: Boolean = false) {
        val appContext = context.applicationContext
        val credentials = AppSession.get(appContext) ?: return
        if (!force) {
            // Loaded state is checked per section key, so after a DNS or account change the keys
            // differ and the fast path is not taken.
            val allLoaded = listOf("live", "movies", "series").all {
                isLoaded(key(appContext, credentials, it))
            }
            if (allLoaded) {
                val base = homeBase(appContext, credentials)
                currentHomeBase = base
                val data = synchronized(homeData) { homeData[base] }
                val topMovies = data?.movies ?: emptyList()
                val topSeries = data?.series ?: emptyList()
                // Reaplica ao filtro adulto as categorias já guardadas em memória.
                for (section in listOf("movies", "series")) {
                    synchronized(categoriesCache) { categoriesCache[key(appContext, credentials, section)] }
                        ?.let { StarkAdultContent.noteCategories(section, it) }
                }
                // Runs on the pool because reading preferences and the store must stay off the
                // caller's thread; this path leaves loadGeneration and backgroundLoading
                // untouched.
                workers.execute {
                    // Favorite IDs are the preference keys that parse as Int; any other key is
                    // dropped.
                    val favoriteIds = appContext
                        .getSharedPreferences("favorites", Context.MODE_PRIVATE)
                        .all.keys
                        .mapNotNull { it.toIntOrNull() }
                        .toSet()
                    // If the store read fails, the favorites cached earlier for this base are
                    // kept.
                    val favorites = runCatching {
                        val liveScope = key(appContext, credentials, "live")
                        StarkCatalogStore.channelsByIds(appContext, liveScope, favoriteIds)
                    }.getOrElse { data?.favorites ?: emptyList() }
                    synchronized(homeData) {
                        homeData[base] = HomeData(favorites, topMovies, topSeries)
                    }
                    // Publishes only while this base is still the current one; after a switch the
                    // result is only stored in the map.
                    if (base == currentHomeBase) {
                        lastFavorites = favorites
                        lastTopMovies = topMovies
                        lastTopSeries = topSeries
                        backgroundFinished = true
                        postLoad {
                            it.onHomeData(favorites, topMovies, topSeries)
                            it.onFinished()
                        }
                    }
                }
                return
            }
        }
        // The return inside the lock exits startBackgroundLoad when a load is already running and
        // this call is not forced. A forced call drops the cached category lists of all three
        // sections, so the next category request fetches them again.
        val generation = synchronized(loadLock) {
            if (backgroundLoading && !force) return
            if (force) {
                synchronized(categoriesCache) {
                    listOf("live", "movies", "series").forEach { categoriesCache.remove(key(appContext, credentials, it)) }
                }
            }
            // The new generation makes any earlier load stale: its current() turns false and its
            // finally block no longer sets the finished flag.
            loadGeneration += 1
            val next = loadGeneration
            backgroundLoading = true
            backgroundFinished = false
            next
        }
        loaderWorker.execute {
            try {
                val favoriteIds = appContext
                    .getSharedPreferences("favorites", Context.MODE_PRIVATE)
                    .all.keys.mapNotNull { it.toIntOrNull() }.toSet()
                // The base is computed again on the worker and made current, so home data from
                // this load is published to listeners.
                val base = homeBase(appContext, credentials)
                currentHomeBase = base
                val existing = synchronized(homeData) { homeData[base] }
                val state = LoadState(
                    existing?.favorites.orEmpty().toMutableList(),
                    existing?.movies.orEmpty().toMutableList(),
                    existing?.series.orEmpty().toMutableList(),
                )

                // Checked for every streamed item: the load goes on only while it is the latest
                // generation and the session still has the same credentials.
                fun current() = generation == loadGeneration &&
                    AppSession.get(appContext) == credentials

                // Returns false when the thread is interrupted, and the caller then gives up
                // retrying.
                fun sleep(milliseconds: Long): Boolean = try {
                    Thread.sleep(milliseconds)
                    true
                } catch (_: InterruptedException) {
                    false
                }

                // Só publica o progresso enquanto esta carga ainda for a mais recente.
                fun noteProgress(section: String, loaded: Int) {
                    if (generation != loadGeneration) return
                    lastProgressSection = section
                    lastProgressLoaded = loaded
                    postLoad { it.onProgress(section, loaded) }
                }

                // Mantém os 20 itens mais recentes, do mais novo para o mais antigo.
                fun keepTop(list: MutableList<XVod>, item: XVod) {
                    // Sorting after every insert keeps last() the oldest entry, which the
                    // comparison relies on. Example: full list whose oldest added is 100; an item
                    // with 150 replaces it and moves up, an item with 90 or 100 is ignored.
                    if (list.size < 20) {
                        list += item
                    } else if (item.added > list.last().added) {
                        list[list.lastIndex] = item
                    } else {
                        return
                    }
                    if (list.size > 1) list.sortByDescending { it.added }
                }

                // The parameter shadows the outer force and receives the same value; it only
                // controls whether DNS is refreshed again.
                fun loadLive(force: Boolean) {
                    val section = key(appContext, credentials, "live")
                    // One retry is allowed: the first failure waits 3 s and tries again, and a
                    // second failure reports onError.
                    var attempt = 0
                    while (true) {
                        try {
                            refreshDns(appContext, force)
                            // Cleared on every attempt, so a retry does not add the same favorite
                            // twice.
                            state.favorites.clear()
                            // Writes go to a staging section; only a commit after a non-empty
                            // stream marks the section loaded, while an empty result or any
                            // failure aborts the staging.
                            val activeStaging = StarkCatalogStore.beginStagingSection(appContext, section)
                            // Groups pending channels by category in insertion order; channels
                            // with a blank category ID go under "__none__".
                            val pending = LinkedHashMap<String, MutableList<XChannel>>()
                            var batch = 0
                            var count = 0
                            XtreamApi.streamChannels(credentials) { channel ->
                                if (!current()) throw LoadAborted()
                                // At most 500 favorites are collected.
                                if (channel.id in favoriteIds && state.favorites.size < 500) {
                                    state.favorites += channel
                                }
                                pending.getOrPut(channel.categoryId.ifBlank { "__none__" }) { mutableListOf() }.add(channel)
                                batch += 1
                                count += 1
                                // Flushes after every 500 items across all categories and reports
                                // the running total. Example: 1 234 channels flush at 500 and 1
                                // 000, then the final 234 after the stream; progress reads 500, 1
                                // 000, then 1 234.
                                if (batch >= 500) {
                                    pending.forEach { (category, channels) ->
                                        StarkCatalogStore.appendChannels(appContext, activeStaging, category, channels)
                                    }
                                    pending.clear()
                                    batch = 0
                                    noteProgress("live", count)
                                }
                            }
                            pending.forEach { (category, channels) ->
                                StarkCatalogStore.appendChannels(appContext, activeStaging, category, channels)
                            }
                            pending.clear()
                            // A stream with no channels is not committed and not marked loaded, so
                            // the next non-forced load fetches live again; progress 0 and
                            // onStoreChanged are still posted.
                            if (count > 0) {
                                StarkCatalogStore.finishSection(appContext, activeStaging)
                                val committed = StarkCatalogStore.commitStagingSection(appContext, section)
                                // Dados completos no disco: esta seção não depende de nova busca.
                                if (committed) markLoaded(section)
                            } else {
                                StarkCatalogStore.abortStagingSection(appContext, section)
                            }
                            noteProgress("live", count)
                            if (generation == loadGeneration) {
                                postLoad { it.onStoreChanged("live") }
                            }
                            // toList copies the state lists, because later sections keep changing
                            // them while listeners read the page.
                            val page = HomeData(state.favorites.toList(), state.movies.toList(), state.series.toList())
                            synchronized(homeData) { homeData[base] = page }
                            if (base == currentHomeBase) {
                                lastFavorites = page.favorites
                                lastTopMovies = page.movies
                                lastTopSeries = page.series
                                postLoad { it.onHomeData(page.favorites, page.movies, page.series) }
                            }
                            break
                        } catch (aborted: LoadAborted) {
                            StarkCatalogStore.abortStagingSection(appContext, section)
                            throw aborted
                        } catch (_: Exception) {
                            StarkCatalogStore.abortStagingSection(appContext, section)
                            if (attempt >= 1 || !current()) {
                                if (generation == loadGeneration) {
                                    postLoad { it.onError("live") }
                                }
                                break
                            }
                            attempt += 1
                            if (!sleep(3_000)) break
                        }
                    }
                }

                // Same staging, batching and retry flow as loadLive, for movies or series, with
                // adult filtering applied to the top list.
                fun loadVod(isSeries: Boolean) {
                    val section = if (isSeries) "series" else "movies"
                    val sectionKey = key(appContext, credentials, section)
                    var attempt = 0
                    while (true) {
                        try {
                            refreshDns(appContext, force)
                            // A failed category fetch is ignored; the list is noted only while the
                            // load is current, so the adult classification is updated before
                            // isAdultCategoryId is checked for each item.
                            runCatching { XtreamApi.vodCategories(credentials, isSeries) }
                                .getOrNull()
                                ?.takeIf { current() }
                                ?.let { StarkAdultContent.noteCategories(section, it) }
                            val collection = if (isSeries) state.series else state.movies
                            collection.clear()
                            val activeStaging = StarkCatalogStore.beginStagingSection(appContext, sectionKey)
                            val pending = LinkedHashMap<String, MutableList<XVod>>()
                            var batch = 0
                            var count = 0
                            XtreamApi.streamVod(credentials, isSeries) { item ->
                                if (!current()) throw LoadAborted()
                                // Items in adult categories are still written to the store but
                                // never enter the top list.
                                if (!StarkAdultContent.isAdultCategoryId(section, item.categoryId)) {
                                    keepTop(collection, item)
                                }
                                pending.getOrPut(item.categoryId.ifBlank { "__none__" }) { mutableListOf() }.add(item)
                                batch += 1
                                count += 1
                                if (batch >= 500) {
                                    pending.forEach { (category, items) ->
                                        StarkCatalogStore.appendVod(appContext, activeStaging, category, items)
                                    }
                                    pending.clear()
                                    batch = 0
                                    noteProgress(section, count)
                                }
                            }
                            pending.forEach { (category, items) ->
                                StarkCatalogStore.appendVod(appContext, activeStaging, category, items)
                            }
                            pending.clear()
                            if (count > 0) {
                                StarkCatalogStore.finishSection(appContext, activeStaging)
                                val committed = StarkCatalogStore.commitStagingSection(appContext, sectionKey)
                                if (committed) markLoaded(sectionKey)
                            } else {
                                StarkCatalogStore.abortStagingSection(appContext, sectionKey)
                            }
                            noteProgress(section, count)
                            if (generation == loadGeneration) {
                                postLoad { it.onStoreChanged(section) }
                            }
                            val page = HomeData(state.favorites.toList(), state.movies.toList(), state.series.toList())
                            synchronized(homeData) { homeData[base] = page }
                            if (base == currentHomeBase) {
                                lastFavorites = page.favorites
                                lastTopMovies = page.movies
                                lastTopSeries = page.series
                                postLoad { it.onHomeData(page.favorites, page.movies, page.series) }
                            }
                            break
                        } catch (aborted: LoadAborted) {
                            StarkCatalogStore.abortStagingSection(appContext, sectionKey)
                            throw aborted
                        } catch (_: Exception) {
                            StarkCatalogStore.abortStagingSection(appContext, sectionKey)
                            if (attempt >= 1 || !current()) {
                                if (generation == loadGeneration) {
                                    postLoad { it.onError(section) }
                                }
                                break
                            }
                            attempt += 1
                            if (!sleep(3_000)) break
                        }
                    }
                }

                // Sections run in the order live, movies, series; each runs only if the load is
                // still current and the section is forced or not yet loaded. Here force is the
                // outer parameter.
                if (current() && (force || !isLoaded(key(appContext, credentials, "live")))) loadLive(force)
                if (current() && (force || !isLoaded(key(appContext, credentials, "movies")))) loadVod(false)
                if (current() && (force || !isLoaded(key(appContext, credentials, "series")))) loadVod(true)
            } catch (_: LoadAborted) {
                // Carga interrompida: resta apenas concluir o estado abaixo.
            } finally {
                // Only the latest generation clears backgroundLoading and sets finished; a
                // superseded load leaves both flags to the newer one and posts no onFinished.
                val completed: Boolean
                synchronized(loadLock) {
                    completed = generation == loadGeneration
                    if (completed) {
                        backgroundLoading = false
                        backgroundFinished = true
                    }
                }
                if (completed) {
                    postLoad { it.onFinished() }
                }
            }
        }
    }

    /**
     * Every callback is delivered on the main thread, through postLoad or the replay in
     * addLoadListener.
     */
    interface LoadListener {
        fun onProgress(section: String, loaded: Int)
        fun onStoreChanged(section: String)
        fun onError(section: String)
        fun onFinished()
        // Dados da home recém-calculados (favoritos + top 20 de cada).
        fun onHomeData(
            favorites: List<XChannel>,
            topMovies: List<XVod>,
            topSeries: List<XVod>,
        )
    }

    /**
     * No-op defaults so a listener can override only the callbacks it needs.
     */
    open class LoadListenerAdapter : LoadListener {
        override fun onProgress(section: String, loaded: Int) {}
        override fun onStoreChanged(section: String) {}
        override fun onError(section: String) {}
        override fun onFinished() {}
        override fun onHomeData(favorites: List<XChannel>, topMovies: List<XVod>, topSeries: List<XVod>) {}
    }

    /**
     * Runs the task on the pool with the session credentials and posts the result to the main
     * thread: success calls onData, failure calls onError. Without a session, onError runs right
     * away on the caller's thread and a no-op subscription is returned.
     */
    private fun <T> direct(
        context: Context,
        task: (Credentials) -> T,
        onData: (T) -> Unit,
        onError: () -> Unit = {},
    ): StarkCatalogCache.Subscription {
        val appContext = context.applicationContext
        val credentials = AppSession.get(appContext)
        if (credentials == null) {
            onError()
            return StarkCatalogCache.Subscription { }
        }
        // Cancelling only blocks delivery, checked on the main thread when the result arrives; the
        // task itself still runs to the end.
        var cancelled = false
        workers.execute {
            val result = runCatching { task(credentials) }
            main.post {
                if (!cancelled) {
                    result.onSuccess(onData)
                    if (result.isFailure) onError()
                }
            }
        }
        return StarkCatalogCache.Subscription { cancelled = true }
    }

    // Categorias ficam em memória por credencial+seção; a carga forçada e clear() as descartam.
    private fun categories(
        context: Context,
        section: String,
        fetch: (Credentials) -> List<XCategory>,
        onData: (List<XCategory>) -> Unit,
        onError: () -> Unit,
    ): StarkCatalogCache.Subscription {
        // Same no-session handling as direct: onError at once and a no-op subscription.
        val appContext = context.applicationContext
        val credentials = AppSession.get(appContext)
        if (credentials == null) {
            onError()
            return StarkCatalogCache.Subscription { }
        }
        val categoryKey = key(appContext, credentials, section)
        // A cache hit is still delivered through main.post, so onData always arrives later on the
        // main thread, and it can be cancelled before that.
        synchronized(categoriesCache) { categoriesCache[categoryKey] }?.let { cached ->
            if (section != "live") StarkAdultContent.noteCategories(section, cached)
            var cancelledEarly = false
            main.post { if (!cancelledEarly) onData(cached) }
            return StarkCatalogCache.Subscription { cancelledEarly = true }
        }
        return direct(context, { targetCredentials ->
            fetch(targetCredentials).also { result ->
                if (targetCredentials == credentials) {
                    synchronized(categoriesCache) { categoriesCache[categoryKey] = result }
                }
                if (section != "live") StarkAdultContent.noteCategories(section, result)
            }
        }, onData, onError)
    }

    fun liveCategories(context: Context, onData: (List<XCategory>) -> Unit, onError: () -> Unit = {}) =
        categories(context, "live", { XtreamApi.categories(it) }, onData, onError)

    fun vodCategories(context: Context, series: Boolean, onData: (List<XCategory>) -> Unit, onError: () -> Unit = {}) =
        categories(context, if (series) "series" else "movies", { XtreamApi.vodCategories(it, series) }, onData, onError)

    /**
     * Handles virtual categories: "__recent__" keeps the order of the recent list and drops IDs
     * missing from the store, and "__favorites__" uses the preference IDs. Both page in memory:
     * offset 20, limit 20 over 45 items gives items 20 to 39 with total 45.
     */
    fun livePage(
        context: Context, categoryId: String, offset: Int, limit: Int, query: String,
        onData: (StarkCatalogStore.Page<XChannel>) -> Unit, onError: () -> Unit = {},
    ) = direct(context, { credentials ->
        val appContext = context.applicationContext
        val liveKey = key(appContext, credentials, "live")
        if (categoryId == "__recent__") {
            val wanted = StarkRecentItems.list(appContext, "live").map { it.id }
            val byId = StarkCatalogStore.channelsByIds(appContext, liveKey, wanted.toSet()).associateBy { it.id }
            val all = wanted.mapNotNull(byId::get)
            return@direct StarkCatalogStore.Page(all.drop(offset).take(limit), all.size, StarkCatalogStore.categoryCounts(appContext, liveKey))
        }
        if (categoryId == "__favorites__") {
            val ids = appContext.getSharedPreferences("favorites", Context.MODE_PRIVATE).all.keys.mapNotNull { it.toIntOrNull() }.toSet()
            val all = StarkCatalogStore.channelsByIds(appContext, liveKey, ids)
            return@direct StarkCatalogStore.Page(all.drop(offset).take(limit), all.size, StarkCatalogStore.categoryCounts(appContext, liveKey))
        }
        // "__all__" becomes a null category, meaning every category; a non-blank query switches
        // from a plain read to a search.
        val concreteCategory = categoryId.takeUnless { it == "__all__" }
        if (query.isNotBlank()) {
            StarkCatalogStore.searchChannels(appContext, liveKey, concreteCategory, query, offset, limit)
        } else {
            StarkCatalogStore.readChannels(appContext, liveKey, concreteCategory, offset, limit)
        }
    }, onData, onError)

    /**
     * Recent items hide adult categories that are not unlocked; "__all__" excludes every adult
     * category ID; a concrete category, adult or not, is read without exclusions.
     */
    fun vodPage(
        context: Context, series: Boolean, categoryId: String, offset: Int, limit: Int, query: String,
        onData: (StarkCatalogStore.Page<XVod>) -> Unit, onError: () -> Unit = {},
    ) = direct(context, { credentials ->
        val appContext = context.applicationContext
        val feed = if (series) "series" else "movies"
        val vodKey = key(appContext, credentials, feed)
        if (categoryId == "__recent__") {
            val wanted = StarkRecentItems.list(appContext, feed).map { it.id }
            val all = StarkCatalogStore.vodByIds(appContext, vodKey, wanted).filterNot {
                StarkAdultContent.adultCategoryIds(feed).contains(it.categoryId) &&
                    !StarkAdultContent.isUnlocked(it.categoryId)
            }
            return@direct StarkCatalogStore.Page(all.drop(offset).take(limit), all.size, StarkCatalogStore.categoryCounts(appContext, vodKey))
        }
        val excluded = if (categoryId == "__all__") StarkAdultContent.adultCategoryIds(feed) else emptySet()
        val concreteCategory = categoryId.takeUnless { it == "__all__" }
        if (query.isNotBlank()) {
            StarkCatalogStore.searchVod(appContext, vodKey, concreteCategory, query, offset, limit, excluded)
        } else {
            StarkCatalogStore.readVod(appContext, vodKey, concreteCategory, offset, limit, excluded)
        }
    }, onData, onError)

    /**
     * onData receives whatever the store returns, which may be null.
     */
    fun vodById(context: Context, series: Boolean, id: Int, onData: (XVod?) -> Unit, onError: () -> Unit = {}) =
        direct(context, {
            val appContext = context.applicationContext
            StarkCatalogStore.vodById(appContext, key(appContext, it, if (series) "series" else "movies"), id)
        }, onData, onError)

    /**
     * Favorites are the integer preference keys, resolved against the live store of the current
     * credential.
     */
    fun favoriteChannels(context: Context, onData: (List<XChannel>) -> Unit, onError: () -> Unit = {}) =
        direct(context, {
            val appContext = context.applicationContext
            val ids = appContext.getSharedPreferences("favorites", Context.MODE_PRIVATE)
                .all.keys.mapNotNull { it.toIntOrNull() }.toSet()
            StarkCatalogStore.channelsByIds(appContext, key(appContext, it, "live"), ids)
        }, onData, onError)

    /**
     * The generation is bumped first, so a running load stops publishing before the in-memory
     * maps, the cache engine, the on-disk store and the navigation preferences are wiped.
     */
    fun clear(context: Context) {
        synchronized(loadLock) {
            loadGeneration += 1
            backgroundLoading = false
            backgroundFinished = false
        }
        synchronized(homeData) { homeData.clear() }
        currentHomeBase = ""
        lastFavorites = emptyList()
        lastTopMovies = emptyList()
        lastTopSeries = emptyList()
        lastProgressSection = ""
        lastProgressLoaded = 0
        synchronized(loadedScopes) { loadedScopes.clear() }
        synchronized(categoriesCache) { categoriesCache.clear() }
        cache(context).clear()
        StarkCatalogStore.clear(context)
        context.applicationContext
            .getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    /**
     * Each field is read from "<key>:<field>"; a missing field takes its default, and with no
     * session a default position is returned.
     */
    fun position(context: Context, section: String): StarkCatalogPosition {
        val credentials = AppSession.get(context) ?: return StarkCatalogPosition()
        val base = key(context, credentials, section)
        val prefs = context.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
        return StarkCatalogPosition(
            category = prefs.getString("$base:category", "__all__") ?: "__all__",
            query = prefs.getString("$base:query", "") ?: "",
            first = prefs.getInt("$base:first", 0),
            top = prefs.getInt("$base:top", 0),
            selection = prefs.getInt("$base:selection", -1),
            focus = prefs.getString("$base:focus", "categories") ?: "categories",
            nativeScroll = prefs.getString("$base:scroll", "") ?: "",
        )
    }

    /**
     * Callers keep this value and pass it back to savePosition as expectedScope.
     */
    fun scope(context: Context, section: String): String? {
        val credentials = AppSession.get(context) ?: return null
        return key(context, credentials, section)
    }

    fun savePosition(
        context: Context,
        section: String,
        state: StarkCatalogPosition,
        expectedScope: String?,
    ) {
        val credentials = AppSession.get(context) ?: return
        val base = key(context, credentials, section)
        // A position captured under another account or DNS is dropped instead of being written
        // under the current key.
        if (base != expectedScope) return
        // The query is cut to 512 characters and first is clamped to 0 or more before saving.
        context.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE).edit()
            .putString("$base:category", state.category)
            .putString("$base:query", state.query.take(512))
            .putInt("$base:first", state.first.coerceAtLeast(0))
            .putInt("$base:top", state.top)
            .putInt("$base:selection", state.selection)
            .putString("$base:focus", state.focus)
            .putString("$base:scroll", state.nativeScroll)
            .apply()
    }

    // Serializa o InstanceState nativo da lista em Base64; vazio se passar de 32 KB ou falhar.
    fun scrollState(view: AbsListView): String {
        // Obtained from the pool and returned in finally on both the success and the error path.
        val parcel = Parcel.obtain()
        return try {
            parcel.writeParcelable(view.onSaveInstanceState(), 0)
            // The limit applies to the Base64 text, 32 768 characters; an encoding that is too
            // long gives an empty string.
            Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP).takeIf { it.length <= 32_768 }.orEmpty()
        } catch (_: Exception) {
            ""
        } finally {
            parcel.recycle()
        }
    }

    /**
     * Applies the native scroll state if present, else jumps to the saved row; a pre-draw listener
     * then nudges the list each frame until the target is reached and calls onRestored once.
     * Cancelling the returned subscription stops it without calling onRestored.
     */
    fun restoreScroll(
        view: AbsListView,
        state: StarkCatalogPosition,
        count: Int,
        isCurrent: () -> Boolean,
        onRestored: () -> Unit,
    ): StarkCatalogCache.Subscription {
        // Clamps to the last index, with 0 for an empty list. Example: first 120 with count 50
        // gives target 49.
        val target = state.first.coerceAtMost((count - 1).coerceAtLeast(0))
        var active = true
        lateinit var listener: ViewTreeObserver.OnPreDrawListener
        // The active flag makes finish run only once, however many pre-draw passes call it.
        fun finish() {
            if (!active) return
            active = false
            if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnPreDrawListener(listener)
            onRestored()
        }
        listener = ViewTreeObserver.OnPreDrawListener {
            if (!active) return@OnPreDrawListener true
            // A stale screen or an empty list ends the restore at once.
            if (!isCurrent() || count == 0) {
                finish()
                return@OnPreDrawListener true
            }
            // Rounds the target down to the start of its grid row. Example: target 49 with 4
            // columns gives wanted 48.
            val columns = (view as? GridView)?.numColumns?.coerceAtLeast(1) ?: 1
            val wanted = target - target % columns
            val first = view.firstVisiblePosition
            // Vídeos têm várias colunas. Conclui a restauração quando o alvo já é o
            // primeiro visível OU foi alcançado pelo final de uma lista curta.
            val alreadyWanted = first == wanted || (
                view.lastVisiblePosition == count - 1 && target >= first
            )
            if (alreadyWanted) {
                finish()
            } else {
                // Returning true below lets each frame draw while the position is set again until
                // the check passes.
                view.setSelectionFromTop(wanted, state.top)
            }
            true
        }
        view.viewTreeObserver.addOnPreDrawListener(listener)
        // Stops the listener without calling onRestored.
        val subscription = StarkCatalogCache.Subscription {
            active = false
            if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnPreDrawListener(listener)
        }
        // Decoded only when non-empty and within 32 768 characters; the data position is reset
        // before reading, and applied is true only when a non-null state was restored.
        val applied = state.nativeScroll.takeIf { it.isNotEmpty() && it.length <= 32_768 }?.let { encoded ->
            val parcel = Parcel.obtain()
            try {
                val bytes = Base64.decode(encoded, Base64.NO_WRAP)
                parcel.unmarshall(bytes, 0, bytes.size)
                parcel.setDataPosition(0)
                val restored = parcel.readParcelable<Parcelable>(view.javaClass.classLoader)
                restored?.let(view::onRestoreInstanceState) != null
            } catch (_: Exception) {
                false
            } finally {
                parcel.recycle()
            }
        } ?: false
        // If there is no usable native state, fall back to the saved row and pixel offset.
        if (!applied) {
            view.setSelectionFromTop(target, state.top)
        }
        return subscription
    }
}
