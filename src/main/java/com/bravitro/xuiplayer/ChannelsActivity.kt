/*
 * One catalog screen for the section in the "section" extra: live, movies or series. Categories
 * sit on the left with their counts (virtual all, favourites and recent first), items on the right,
 * paged from StarkCatalogRepository as the list scrolls and filtered by the search field. Adult
 * categories ask for the PIN. Live channels preview when selected, fall back from m3u8 to ts, and
 * open PlayerActivity; a long press toggles a favourite. Movies and series open the details dialog.
 * The category, search and scroll position are saved when the screen is left and restored on entry.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.util.concurrent.Executors
import org.json.JSONObject

class ChannelsActivity : Activity() {
    var portraitPhone = false
    var categories: List<XCategory> = emptyList()
    var categoryTotals: List<Int> = emptyList()
    var selectedCategory = "__all__"
    var showing: List<XChannel> = emptyList()
    var previewFallback = false
    var previewFirstHlsError = ""
    var previewView: PlayerView? = null
    var previewChannel: XChannel? = null
    var previewTitle: TextView? = null

    private lateinit var section: String
    private var scope: String? = null
    private lateinit var position: StarkCatalogPosition
    private lateinit var categoryList: ListView
    private lateinit var items: AbsListView
    private lateinit var search: EditText
    private lateinit var categoryAdapter: CategoryRowAdapter
    private lateinit var itemAdapter: ChannelRowAdapter
    private val categoryNames = ArrayList<String>()
    private val itemNames = ArrayList<String>()
    private var vod: List<XVod> = emptyList()
    private var total = 0
    private var lastCounts: Map<String, Int> = emptyMap()
    private var generation = 0
    private var loading = false
    private var restored = false
    private var previewPlayer: ExoPlayer? = null
    private var previewListener: PreviewPlayerListener? = null
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val detailsCache = HashMap<String, JSONObject>()
    private val reload = Runnable { loadItems(0) }

    fun dp(value: Int): Int = StarkVisual.dp(this, value)

    private val live get() = section == "live"
    private val series get() = section == "series"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (StarkBranding.applyClassicOrientationLock(this)) return
        if (StarkLicenseGuard.enforce(this)) return
        section = intent.getStringExtra("section") ?: "live"
        portraitPhone = StarkMobileResponsive.isPortraitPhone(this)
        scope = StarkCatalogRepository.scope(this, section)
        position = StarkCatalogRepository.position(this, section).let { saved ->
            intent.getStringExtra("category")?.let { saved.copy(category = it, query = "", first = 0, top = 0) } ?: saved
        }
        selectedCategory = position.category
        val root = LinearLayout(this).apply {
            orientation = if (portraitPhone) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            setBackgroundColor(AppUi.BACKGROUND)
            setPadding(dp(10), dp(10), dp(10), dp(10))
        }
        categoryAdapter = CategoryRowAdapter(this, categoryNames)
        categoryList = ListView(this).apply {
            adapter = categoryAdapter
            setOnItemClickListener { _, _, index, _ -> categories.getOrNull(index)?.let { chooseCategory(it) } }
        }
        root.addView(categoryList, if (portraitPhone) LinearLayout.LayoutParams(MATCH_PARENT, dp(150)) else LinearLayout.LayoutParams(dp(260), MATCH_PARENT))
        val right = AppUi.vertical(this)
        if (live && !portraitPhone) {
            previewTitle = AppUi.label(this, "Selecione um canal", 15f, true)
            right.addView(previewTitle, AppUi.lineParams(this))
            previewView = PlayerView(this).apply { useController = false }
            right.addView(previewView, LinearLayout.LayoutParams(MATCH_PARENT, dp(180)))
        }
        search = AppUi.edit(this, "Pesquisar").apply { setText(position.query) }
        right.addView(search, AppUi.lineParams(this, 6))
        itemAdapter = ChannelRowAdapter(this, AppUi.isTelevision(this), itemNames)
        items = (if (portraitPhone) GridView(this).apply { numColumns = 3 } else ListView(this)).apply {
            adapter = itemAdapter
            setOnItemClickListener { _, _, index, _ -> open(index) }
            setOnItemLongClickListener { _, _, index, _ -> toggleFavorite(index); true }
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
                    if (live) showing.getOrNull(index)?.let { showPreview(it, "m3u8") }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView?, state: Int) {}
                override fun onScroll(view: AbsListView?, first: Int, visible: Int, count: Int) {
                    if (!loading && count in 1 until total && first + visible >= count - 10) loadItems(count)
                }
            })
        }
        right.addView(items, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(6) })
        root.addView(right, if (portraitPhone) LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f) else LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { leftMargin = dp(10) })
        setContentView(root)
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                main.removeCallbacks(reload)
                main.postDelayed(reload, 300L)
            }
        })
        val onCategories: (List<XCategory>) -> Unit = { list -> showCategories(list) }
        val onError = { Toast.makeText(this, "Não foi possível carregar as categorias", Toast.LENGTH_LONG).show() }
        if (live) StarkCatalogRepository.liveCategories(this, onCategories, onError)
        else StarkCatalogRepository.vodCategories(this, series, onCategories, onError)
        loadItems(0)
    }

    override fun onPause() {
        super.onPause()
        if (!::items.isInitialized) return
        val top = items.getChildAt(0)?.top ?: 0
        val focus = if (categoryList.hasFocus()) "categories" else "items"
        StarkCatalogRepository.savePosition(this, section, StarkCatalogPosition(selectedCategory, search.text.toString(),
            items.firstVisiblePosition, top, items.selectedItemPosition, focus, StarkCatalogRepository.scrollState(items)), scope)
        stopPreview()
    }

    override fun onDestroy() {
        main.removeCallbacks(reload)
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun virtualCategories(): List<XCategory> =
        if (live) listOf(XCategory("__all__", "Todos"), XCategory("__favorites__", "Favoritos"), XCategory("__recent__", "Recentes"))
        else listOf(XCategory("__all__", "Todos"), XCategory("__recent__", "Recentes"))

    private fun showCategories(list: List<XCategory>) {
        categories = virtualCategories() + list
        categoryNames.clear()
        categoryNames += categories.map { it.name }
        categoryAdapter.notifyDataSetChanged()
        updateTotals(lastCounts)
    }

    private fun updateTotals(counts: Map<String, Int>) {
        if (counts.isEmpty()) return
        lastCounts = counts
        val favorites = getSharedPreferences("favorites", Context.MODE_PRIVATE).all.size
        val recent = StarkRecentItems.list(this, section).size
        categoryTotals = categories.map {
            when (it.id) {
                "__all__" -> counts.values.sum()
                "__favorites__" -> favorites
                "__recent__" -> recent
                else -> counts[it.id] ?: 0
            }
        }
        categoryAdapter.notifyDataSetChanged()
    }

    private fun isAdult(category: XCategory): Boolean =
        if (live) StarkAdultContent.isAdultCategory(category) else StarkAdultContent.isAdultCategoryId(section, category.id)

    private fun chooseCategory(category: XCategory) {
        if (isAdult(category) && !StarkAdultContent.isUnlocked(category.id)) {
            StarkAdultContent.showPinDialog(this, onUnlocked = {
                StarkAdultContent.unlock(category.id)
                chooseCategory(category)
            }, onCancelled = {})
            return
        }
        selectedCategory = category.id
        categoryAdapter.notifyDataSetChanged()
        loadItems(0)
    }

    /** Offset 0 starts over; a first load asks for enough rows to reach the saved position. */
    private fun loadItems(offset: Int) {
        if (offset == 0) generation += 1
        val current = generation
        val limit = if (offset == 0 && !restored) maxOf(60, position.first + 60) else 60
        val query = search.text.toString()
        loading = true
        if (live) {
            StarkCatalogRepository.livePage(this, selectedCategory, offset, limit, query, { page ->
                if (current != generation) return@livePage
                showPage(offset, page.total, page.counts, page.items.map { it.name }) { showing = if (offset == 0) page.items else showing + page.items }
                StarkLiveChannelSequence.bind(showing)
            }, { loading = false })
        } else {
            StarkCatalogRepository.vodPage(this, series, selectedCategory, offset, limit, query, { page ->
                if (current != generation) return@vodPage
                showPage(offset, page.total, page.counts, page.items.map { it.name }) {
                    vod = if (offset == 0) page.items else vod + page.items
                    showing = vod.map { XChannel(it.id, it.name, it.categoryId, it.poster) }
                }
            }, { loading = false })
        }
    }

    private fun showPage(offset: Int, pageTotal: Int, counts: Map<String, Int>, names: List<String>, store: () -> Unit) {
        loading = false
        store()
        total = pageTotal
        if (offset == 0) itemNames.clear()
        itemNames += names
        itemAdapter.notifyDataSetChanged()
        updateTotals(counts)
        if (!restored) {
            restored = true
            StarkCatalogRepository.restoreScroll(items, position, itemNames.size, { !isDestroyed }, {})
        }
    }

    private fun toggleFavorite(index: Int) {
        if (!live) return
        val channel = showing.getOrNull(index) ?: return
        val prefs = getSharedPreferences("favorites", Context.MODE_PRIVATE)
        val key = channel.id.toString()
        val adding = !prefs.contains(key)
        if (adding) prefs.edit().putBoolean(key, true).apply() else prefs.edit().remove(key).apply()
        Toast.makeText(this, if (adding) "Adicionado aos favoritos" else "Removido dos favoritos", Toast.LENGTH_SHORT).show()
        if (selectedCategory == "__favorites__") loadItems(0)
    }

    fun showPreview(channel: XChannel, ext: String) {
        val view = previewView ?: return
        val credentials = AppSession.get(this) ?: return
        if (previewChannel?.id != channel.id) {
            previewFallback = false
            previewFirstHlsError = ""
        }
        previewChannel = channel
        previewTitle?.text = channel.name
        val url = runCatching { XtreamApi.liveUrl(credentials, channel.id, ext) }.getOrNull() ?: return
        val player = previewPlayer ?: ExoPlayer.Builder(this).build().also { previewPlayer = it; view.player = it }
        previewListener?.let { player.removeListener(it) }
        previewListener = PreviewPlayerListener(ext, this, channel).also { player.addListener(it) }
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.play()
        StarkPlayerHolder.format = ext
        StarkPlayerHolder.attemptedTs = ext == "ts"
        StarkPlayerHolder.firstHlsError = previewFirstHlsError
    }

    private fun stopPreview() {
        previewPlayer?.release()
        previewPlayer = null
        previewListener = null
        previewView?.player = null
        previewChannel = null
    }

    private fun open(index: Int) {
        val item = showing.getOrNull(index) ?: return
        if (live) {
            StarkRecentItems.record(this, StarkRecentItems.SECTION_LIVE, item.id)
            val player = previewPlayer
            // A channel already previewing hands its player on, so playback continues without a restart.
            if (player != null && previewChannel?.id == item.id) {
                previewListener?.let { player.removeListener(it) }
                StarkPlayerHolder.put(player, StarkPlayerHolder.liveKey(item.id))
                previewPlayer = null
                previewListener = null
                previewView?.player = null
            }
            startActivity(Intent(this, PlayerActivity::class.java)
                .putExtra("channel_id", item.id).putExtra("channel_name", item.name).putExtra("kind", "live")
                .putExtra("extension", if (previewChannel?.id == item.id && previewFallback) "ts" else "m3u8")
                .putExtra("category_id", item.categoryId))
            return
        }
        val entry = vod.getOrNull(index) ?: return
        StarkRecentItems.record(this, section, entry.id)
        StarkVodDetails.show(this, entry, worker, detailsCache) {
            if (entry.isSeries) StarkRichDetailsActivity.launch(this, entry)
            else StarkResumePosition.playWithResume(this, entry.name, "movie", entry.id) { resumeMs ->
                startActivity(Intent(this, PlayerActivity::class.java)
                    .putExtra("channel_id", entry.id).putExtra("channel_name", entry.name).putExtra("kind", "movie")
                    .putExtra("extension", entry.extension).putExtra("category_id", entry.categoryId)
                    .putExtra("resume_position_ms", resumeMs))
            }
        }
    }
}
