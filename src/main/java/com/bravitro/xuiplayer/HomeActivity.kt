/*
 * The home screen after login. It starts the catalog download for the active list and shows its
 * progress, the favourites and the 20 newest movies and series, tiles to the live, movie and series
 * catalogs and to recent items, the list expiry, the assigned VPN, the adult PIN change and the
 * switch back to the login screen. Panel syncs refresh it; a revoked session returns to login.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import de.blinkt.openvpn.core.VpnStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

class HomeActivity : Activity() {
    private lateinit var listName: TextView
    private lateinit var expiry: TextView
    private lateinit var progress: TextView
    private lateinit var vpnValue: TextView
    private lateinit var vpnButton: TextView
    private lateinit var favorites: LinearLayout
    private lateinit var movies: LinearLayout
    private lateinit var series: LinearLayout
    private var vpnListener: VpnStateListener? = null
    private var started = false

    private val loadListener = object : StarkCatalogRepository.LoadListenerAdapter() {
        override fun onProgress(section: String, loaded: Int) {
            progress.text = "A carregar ${sectionName(section)}: $loaded"
        }
        override fun onError(section: String) {
            progress.text = "Falha ao carregar ${sectionName(section)}"
        }
        override fun onFinished() {
            progress.text = "Catálogo atualizado"
        }
        override fun onHomeData(favorites: List<XChannel>, topMovies: List<XVod>, topSeries: List<XVod>) {
            fillRow(this@HomeActivity.favorites, favorites.map { it.name to { openChannel(it) } })
            fillRow(movies, topMovies.map { it.name to { StarkRichDetailsActivity.launch(this@HomeActivity, it) } })
            fillRow(series, topSeries.map { it.name to { StarkRichDetailsActivity.launch(this@HomeActivity, it) } })
        }
    }
    private val onSynced: () -> Unit = { refreshStatus(); StarkCatalogRepository.startBackgroundLoad(this) }
    private val onRevoked: () -> Unit = { toLogin() }
    private val onVpnChanged: () -> Unit = { bindVpn() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (StarkBranding.applyClassicOrientationLock(this)) return
        if (StarkLicenseGuard.enforce(this)) return
        if (AppSession.get(this) == null) return toLogin()
        started = true
        val column = AppUi.vertical(this).apply { with(AppUi) { setPadding(dp(20), dp(14), dp(20), dp(14)) } }
        listName = AppUi.label(this, "", 22f, true)
        expiry = AppUi.label(this, "", 14f).apply { setTextColor(AppUi.MUTED) }
        progress = AppUi.label(this, "A preparar o catálogo…", 14f).apply { setTextColor(AppUi.MUTED) }
        listOf(listName, expiry, progress).forEach { column.addView(it, AppUi.lineParams(this, 4)) }
        val tiles = LinearLayout(this)
        listOf("TV ao vivo" to "live", "Filmes" to "movies", "Séries" to "series").forEach { (title, section) ->
            tiles.addView(AppUi.button(this, title).apply { setOnClickListener { openSection(section, null) } }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        column.addView(tiles, AppUi.lineParams(this, 12))
        val recent = LinearLayout(this)
        listOf("Canais recentes" to "live", "Filmes recentes" to "movies", "Séries recentes" to "series").forEach { (title, section) ->
            val count = StarkRecentItems.list(this, section).size
            recent.addView(AppUi.button(this, "$title ($count)").apply { setOnClickListener { openSection(section, "__recent__") } }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        column.addView(recent, AppUi.lineParams(this, 6))
        favorites = row(column, "Favoritos")
        movies = row(column, "Filmes novos")
        series = row(column, "Séries novas")
        vpnValue = AppUi.label(this, "", 15f)
        vpnButton = AppUi.button(this, "Ligar VPN")
        column.addView(vpnValue, AppUi.lineParams(this, 14))
        column.addView(vpnButton, AppUi.lineParams(this, 4))
        column.addView(AppUi.button(this, "Alterar PIN adulto").apply {
            setOnClickListener {
                StarkAdultContent.showChangePinDialog(this@HomeActivity) { changed ->
                    if (changed) Toast.makeText(this@HomeActivity, "PIN alterado", Toast.LENGTH_SHORT).show()
                }
            }
        }, AppUi.lineParams(this, 10))
        column.addView(AppUi.button(this, "Trocar lista / Sair").apply {
            setOnClickListener {
                AppSession.clear(this@HomeActivity)
                StarkCatalogRepository.clear(this@HomeActivity)
                StarkPlayerHolder.release()
                toLogin()
            }
        }, AppUi.lineParams(this, 6))
        setContentView(ScrollView(this).apply { setBackgroundColor(AppUi.BACKGROUND); addView(column) })
        refreshStatus()
        bindVpn()
        StarkAssignedLists.addOnSyncedListener(onSynced)
        StarkAssignedLists.addOnSessionRevokedListener(onRevoked)
        StarkAssignedLists.addOnVpnChangedListener(onVpnChanged)
        StarkRescueMonitor.refreshAsync(this)
        StarkCatalogRepository.beginSession(this)
        StarkCatalogRepository.addLoadListener(loadListener)
        StarkCatalogRepository.startBackgroundLoad(this)
    }

    override fun onDestroy() {
        if (started) {
            StarkCatalogRepository.removeLoadListener(loadListener)
            StarkAssignedLists.removeOnSyncedListener(onSynced)
            StarkAssignedLists.removeOnSessionRevokedListener(onRevoked)
            StarkAssignedLists.removeOnVpnChangedListener(onVpnChanged)
            vpnListener?.let { VpnStatus.removeStateListener(it) }
        }
        super.onDestroy()
    }

    /** Shows the active list and its expiry; StarkBranding.refreshHome calls it on each resume. */
    fun refreshStatus() {
        if (!started) return
        val list = AppSession.activeList(this)
        listName.text = list?.name ?: AppSession.get(this)?.username.orEmpty()
        val exp = StarkPlaylistExpiry.cachedExpiry(this)
        expiry.text = if (exp == null) "Validade da lista: ilimitada"
        else "Validade da lista: " + SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(exp * 1000L))
    }

    private fun bindVpn() {
        vpnListener?.let { VpnStatus.removeStateListener(it) }
        vpnListener = null
        val cfg = StarkVpn.config(this)
        if (cfg == null) {
            vpnValue.text = "VPN: nenhuma atribuída"
            vpnButton.visibility = android.view.View.GONE
            return
        }
        vpnButton.visibility = android.view.View.VISIBLE
        vpnButton.setOnClickListener { if (VpnStatus.isVPNActive()) VpnStatus.disconnect() else VpnStatus.connect(cfg.name) }
        vpnListener = VpnStateListener(this, cfg, vpnValue, vpnButton, Ref.BooleanRef()).also { VpnStatus.addStateListener(it) }
    }

    private fun row(column: LinearLayout, title: String): LinearLayout {
        column.addView(AppUi.label(this, title, 17f, true), AppUi.lineParams(this, 12))
        val items = LinearLayout(this)
        column.addView(HorizontalScrollView(this).apply { addView(items) }, AppUi.lineParams(this, 4))
        return items
    }

    private fun fillRow(target: LinearLayout, items: List<Pair<String, () -> Unit>>) {
        target.removeAllViews()
        items.forEach { (name, open) -> target.addView(AppUi.button(this, name).apply { setOnClickListener { open() } }) }
    }

    private fun sectionName(section: String) = when (section) {
        "live" -> "canais"
        "movies" -> "filmes"
        else -> "séries"
    }

    private fun openSection(section: String, category: String?) {
        startActivity(Intent(this, ChannelsActivity::class.java).putExtra("section", section).putExtra("category", category))
    }

    private fun openChannel(channel: XChannel) {
        StarkRecentItems.record(this, StarkRecentItems.SECTION_LIVE, channel.id)
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("channel_id", channel.id).putExtra("channel_name", channel.name)
            .putExtra("kind", "live").putExtra("extension", "m3u8").putExtra("category_id", channel.categoryId))
    }

    private fun toLogin() {
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
