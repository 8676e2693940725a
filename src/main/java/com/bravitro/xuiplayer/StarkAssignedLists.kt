/*
 * Keeps this device's panel-assigned lists in step with the backend. Every fetch entry point runs
 * fetchNow on one single-thread executor, guarded by inFlight so that only one sync is active. A
 * request that arrives meanwhile sets fetchPending, and finishFetch replays it as fetch().
 * fetchNow posts a proof with the manual lists, mirrors the returned lists into AppSession, drops
 * lists the response no longer carries and saves the VPN config. It then notifies listeners on the
 * main thread. Lists that come back without dns are resolved later on a second executor by probing
 * player_api on candidate servers.
 */
package com.bravitro.xuiplayer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object StarkAssignedLists {
    private const val PROVIDER_ID = "stark-primary"
    /**
     * Cap on the response body read by readBounded: 16 KiB, that is 16384 bytes. A larger body
     * makes fetchNow return -1.
     */
    private const val MAX_RESPONSE_BYTES = 16 * 1024

    /**
     * A single thread, so fetch, fetchFor, fetchDevice and fetchSync never run fetchNow
     * concurrently, and tasks run in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * True from the moment a caller claims the slot until finishFetch runs. Each entry point
     * claims it with compareAndSet before submitting work.
     */
    private val inFlight = AtomicBoolean(false)
    // Pedido que chegou com outro em voo: em vez de descartar, fica
    // marcado e finishFetch() refaz um fetch() quando o atual termina.
    private val fetchPending = AtomicBoolean(false)
    // Listeners de sync concluído (vários assinantes ao mesmo tempo).
    private val syncedListeners = linkedSetOf<() -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())
    // Listeners avisados quando a sessão local é encerrada por ordem do backend.
    private val revokedListeners = linkedSetOf<() -> Unit>()
    // Listeners avisados quando a VPN passa de configurada para não
    // configurada (ou o contrário) após um sync.
    private val vpnChangedListeners = linkedSetOf<() -> Unit>()
    /**
     * Separate from executor, so slow DNS probing never holds up the sync queue.
     */
    private val discoveryExecutor = Executors.newSingleThreadExecutor()
    // Usernames com descoberta de DNS em andamento.
    private val discovering: MutableSet<String> = Collections.synchronizedSet(linkedSetOf<String>())

    /**
     * Runs on the executor thread at the end of every sync task. inFlight is cleared before the
     * pending check, so the replayed fetch() can claim the slot again. Whichever entry point set
     * the flag, the replay is always the retrying fetch(), using the active session's username.
     * The new task queues behind the current one on the same single thread.
     */
    private fun finishFetch(app: Context) {
        inFlight.set(false)
        // Drena um pedido que chegou enquanto este estava na voo.
        if (fetchPending.compareAndSet(true, false)) {
            fetch(app)
        }
    }

    /**
     * Listeners are kept in a set, so adding the same lambda instance twice is ignored. Removal
     * needs that same instance.
     */
    fun addOnSyncedListener(listener: () -> Unit) {
        synchronized(syncedListeners) { syncedListeners.add(listener) }
    }

    fun removeOnSyncedListener(listener: () -> Unit) {
        synchronized(syncedListeners) { syncedListeners.remove(listener) }
    }

    /**
     * Substitui todos os listeners de sync por [listener] (ou remove todos se null).
     */
    fun setOnSyncedListener(listener: (() -> Unit)?) {
        synchronized(syncedListeners) {
            syncedListeners.clear()
            if (listener != null) syncedListeners.add(listener)
        }
    }

    /**
     * The snapshot is copied under the lock, so listeners may add or remove themselves during
     * dispatch. runCatching keeps one throwing listener from skipping the rest. With no listeners,
     * nothing is posted.
     */
    private fun notifySynced() {
        val snapshot = synchronized(syncedListeners) { syncedListeners.toList() }
        if (snapshot.isEmpty()) return
        mainHandler.post { snapshot.forEach { runCatching { it.invoke() } } }
    }

    fun addOnSessionRevokedListener(listener: () -> Unit) {
        synchronized(revokedListeners) { revokedListeners.add(listener) }
    }

    fun removeOnSessionRevokedListener(listener: () -> Unit) {
        synchronized(revokedListeners) { revokedListeners.remove(listener) }
    }

    /**
     * Substitui todos os listeners de revogação por [listener] (ou remove todos se null).
     */
    fun setOnSessionRevokedListener(listener: (() -> Unit)?) {
        synchronized(revokedListeners) {
            revokedListeners.clear()
            if (listener != null) revokedListeners.add(listener)
        }
    }

    /**
     * Same snapshot-and-post pattern as notifySynced, fired when the active session is cleared
     * during a sync.
     */
    private fun notifySessionRevoked() {
        val snapshot = synchronized(revokedListeners) { revokedListeners.toList() }
        if (snapshot.isEmpty()) return
        mainHandler.post { snapshot.forEach { runCatching { it.invoke() } } }
    }

    fun addOnVpnChangedListener(listener: () -> Unit) {
        synchronized(vpnChangedListeners) { vpnChangedListeners.add(listener) }
    }

    fun removeOnVpnChangedListener(listener: () -> Unit) {
        synchronized(vpnChangedListeners) { vpnChangedListeners.remove(listener) }
    }

    /**
     * Substitui todos os listeners de VPN por [listener] (ou remove todos se null).
     */
    fun setOnVpnChangedListener(listener: (() -> Unit)?) {
        synchronized(vpnChangedListeners) {
            vpnChangedListeners.clear()
            if (listener != null) vpnChangedListeners.add(listener)
        }
    }

    /**
     * Fired only when the VPN config goes from present to absent or back, not when its contents
     * change.
     */
    private fun notifyVpnChanged() {
        val snapshot = synchronized(vpnChangedListeners) { vpnChangedListeners.toList() }
        if (snapshot.isEmpty()) return
        mainHandler.post { snapshot.forEach { runCatching { it.invoke() } } }
    }

    /**
     * Bloqueante: dispara a consulta para [username] no mesmo executor de
     * fetch()/fetchFor() e ESPERA a resposta, até [timeoutMs] (mínimo 8s).
     * Retorna false se já houver um pedido em voo, em timeout ou interrupção.
     */
    fun fetchSync(context: Context, username: String, timeoutMs: Long): Boolean {
        // For example, a timeout of 3000 becomes 8000, and a timeout of 20000 stays 20000.
        val safeTimeout = timeoutMs.coerceAtLeast(8_000L)
        val name = username.trim()
        // A blank name returns before inFlight is touched, so no pending request is recorded.
        if (name.isEmpty()) return false
        // Unlike the other entry points, a busy slot here does not set fetchPending; the call
        // simply fails.
        if (!inFlight.compareAndSet(false, true)) return false
        val app = context.applicationContext
        // A single attempt without retries. The result of fetchNow is ignored by the caller, so a
        // -1 still yields true.
        val future = executor.submit(Callable {
            try {
                fetchNow(app, name)
            } catch (_: Throwable) {
                -1
            } finally {
                finishFetch(app)
            }
        })
        return try {
            // A timeout does not cancel the task. It keeps running, and finishFetch still releases
            // the slot when it ends.
            future.get(safeTimeout, TimeUnit.MILLISECONDS)
            true // concluiu (não sabemos se achou o usuário, só que a consulta terminou)
        } catch (_: Throwable) {
            false // timeout/interrupção — não conseguimos confirmar a tempo
        }
    }

    /**
     * Marks a request that found the slot busy. A sync that finished before the flag was set never
     * saw it, so it is replayed here.
     */
    private fun markPending(context: Context) {
        fetchPending.set(true)
        if (!inFlight.get() && fetchPending.compareAndSet(true, false)) fetch(context)
    }

    fun fetch(context: Context) {
        if (!inFlight.compareAndSet(false, true)) { markPending(context); return } // enfileira em vez de descartar
        val app = context.applicationContext
        // Worst case is three fetchNow calls with two 2-second sleeps between them. An
        // InterruptedException from the sleep ends the loop, and finishFetch still runs.
        executor.execute {
            try {
                var attempt = 0
                var result = -1
                // Até 3 tentativas, com 2s entre elas, até um resultado >= 0.
                while (result < 0 && attempt < 3) {
                    if (attempt > 0) Thread.sleep(2_000L)
                    attempt++
                    result = try { fetchNow(app) } catch (_: Throwable) { -1 }
                }
            } catch (_: InterruptedException) {
                // interrompido: encerra sem novas tentativas
            } finally { finishFetch(app) }
        }
    }

    /**
     * Sync por username, sem retentativa. Entra na mesma fila de
     * fetch()/fetchDevice() (executor single-thread + inFlight); se já houver
     * um pedido em voo, só marca um pedido pendente.
     */
    fun fetchFor(context: Context, username: String) {
        val name = username.trim()
        if (name.isEmpty()) return
        if (!inFlight.compareAndSet(false, true)) { markPending(context); return } // enfileira em vez de descartar
        val app = context.applicationContext
        executor.execute {
            try {
                // Failures are swallowed here, and nothing is retried.
                fetchNow(app, name)
            } catch (_: Throwable) {
            } finally { finishFetch(app) }
        }
    }

    /**
     * Consulta o backend usando o device_id registrado no lugar do usuário,
     * com até 3 tentativas. Não faz nada se o aparelho não tiver device_id.
     */
    fun fetchDevice(context: Context) {
        val app = context.applicationContext
        // Without a stored device_id this returns before claiming the slot, so nothing is queued
        // or marked pending.
        val deviceId = registeredDeviceId(app) ?: return
        if (!inFlight.compareAndSet(false, true)) { markPending(context); return } // enfileira em vez de descartar
        executor.execute {
            try {
                var attempt = 0
                var result = -1
                // Até 3 tentativas, com 2s entre elas, até um resultado >= 0.
                while (result < 0 && attempt < 3) {
                    if (attempt > 0) Thread.sleep(2_000L)
                    attempt++
                    result = try { fetchNow(app, deviceId) } catch (_: Throwable) { -1 }
                }
            } catch (_: InterruptedException) {
                // interrompido: encerra sem novas tentativas
            } finally { finishFetch(app) }
        }
    }

    /**
     * A missing or blank value, or any exception reading the preferences, gives null.
     */
    private fun registeredDeviceId(app: Context): String? =
        runCatching {
            app.getSharedPreferences("stark_device_registration_v5", Context.MODE_PRIVATE)
                .getString("device_id", null)
                ?.takeIf { it.isNotBlank() }
        }.getOrNull()

    /**
     * Envia o proof ao backend e espelha as listas recebidas. Retorna o
     * número de listas gravadas, ou -1 em qualquer falha.
     */
    private fun fetchNow(app: Context, usernameOverride: String? = null): Int {
        var connection: HttpsURLConnection? = null
        return try {
            // O override tem prioridade; senão usa a sessão ativa.
            val username = if (!usernameOverride.isNullOrBlank()) usernameOverride else {
                // Without an override and without a session, there is no one to sync for, so the
                // call returns -1 before any network use.
                val credentials = AppSession.get(app) ?: return -1
                credentials.username
            }
            // Lista ativa no início do sync, para checar depois se saiu do painel.
            val activeAtStart = AppSession.activeList(app)
            val proof = StarkXtreamBindingDraft.prepareProof(app, PROVIDER_ID, username)
            // Envia as listas manuais (não gerenciadas) deste aparelho, no máximo 10.
            runCatching {
                val out = JSONArray()
                AppSession.lists(app).filter { !it.managed }.take(10).forEach {
                    out.put(JSONObject()
                        .put("name", it.name)
                        .put("username", it.username)
                        .put("dns", it.dns))
                }
                proof.put("manual_lists", out)
            }
            val proofBytes = proof.toString().toByteArray(StandardCharsets.UTF_8)

            // Strips the config path from the fixed endpoint to get the host base, then appends
            // the v5 assigned-lists path.
            val base = StarkControlPlane.url(StarkControlPlane.CONFIG_URL).removeSuffix("/v1/config.json")
            val url = URL("$base/v5/device/assigned-lists")
            connection = (url.openConnection() as HttpsURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                // With redirects off, a 3xx answer is not followed; it fails the status check
                // below and gives -1.
                instanceFollowRedirects = false
                connectTimeout = 4_000
                readTimeout = 5_000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                StarkUpdateTls.configure(this)
            }
            connection.outputStream.use { it.write(proofBytes) }
            // Any non-200 status, an oversized or unreadable body, ok missing or false, or a
            // missing lists array all end the sync with -1 before local data is touched.
            if (connection.responseCode != 200) return -1
            val bodyText = readBounded(connection) ?: return -1
            val response = JSONObject(bodyText)
            if (!response.optBoolean("ok", false)) return -1
            val lists = response.optJSONArray("lists") ?: return -1
            var changed = 0
            // Listas que vieram sem dns: descobertas depois via player_api.
            val listsWithoutDns = mutableListOf<Pair<String,String>>()
            val panelSet = mutableSetOf<Pair<String, String>>() // mirror do panel
            // Entries without a username or password are skipped. For example, 3 entries with one
            // lacking a password give changed = 2. An empty array gives 0, which still counts as
            // success and stops the retry loops.
            for (i in 0 until lists.length()) {
                val item = lists.optJSONObject(i) ?: continue
                val listUsername = item.optString("username").trim()
                val pass = item.optString("password")
                if (listUsername.isBlank() || pass.isBlank()) continue
                val dns = item.optString("dns").trim().takeIf { it.isNotBlank() }
                AppSession.upsertSavedList(
                    app,
                    Credentials(listUsername, pass),
                    dns,
                    item.optString("name").trim().takeIf { it.isNotBlank() },
                    true
                )
                // The panel key uses "" for a missing dns, which is the same form used for
                // activeDns below.
                panelSet.add(listUsername to (dns ?: ""))
                if (dns == null) listsWithoutDns.add(listUsername to pass)
                changed++
            }
            // Taken from the list active at the start, so later removals do not alter the
            // comparison.
            val activeDns = activeAtStart?.dns ?: ""
            AppSession.recordPanelFetch(app, panelSet)
            // Poda as listas `managed` locais que o painel não mandou mais.
            AppSession.prunePanelManaged(app, panelSet)
            // Remove as listas manuais que o backend mandou remover; se a
            // sessão ativa estiver entre elas, encerra a sessão.
            runCatching {
                val removeManual = response.optJSONArray("remove_manual")
                if (removeManual != null) {
                    val activeUsername = AppSession.get(app)?.username
                    var activeWasRemoved = false
                    for (index in 0 until removeManual.length()) {
                        val removal = removeManual.optJSONObject(index) ?: continue
                        val removedUsername = removal.optString("username").trim()
                        val removedDns = removal.optString("dns").trim()
                        if (removedUsername.isBlank()) continue
                        // Only a non-managed list with the same username and a matching dns is
                        // removed. noteManualRemoved is recorded even when no stored list matches.
                        val stored = AppSession.storedLists(app)
                            .firstOrNull { saved ->
                                !saved.managed && saved.username == removedUsername && AppSession.dnsMatches(saved.dns, removedDns)
                            }
                        AppSession.noteManualRemoved(app, removedUsername, removedDns)
                        if (stored != null) {
                            AppSession.removeSavedList(app, stored.id)
                        }
                        // The username comes from the current session, but the dns comes from the
                        // list active at the start.
                        if (removedUsername == activeUsername && AppSession.dnsMatches(activeDns, removedDns)) activeWasRemoved = true
                    }
                    if (activeWasRemoved) {
                        AppSession.clear(app)
                        notifySessionRevoked()
                    }
                }
            }
            // Salva a config de VPN recebida; notifica só se ela passou a
            // existir ou deixou de existir.
            runCatching {
                if (response.has("vpn")) {
                    // For example, a config present both before and after the save, even with new
                    // contents, gives before == after, and no notification is sent.
                    val before = StarkVpn.config(app) != null
                    StarkVpn.saveFromJson(app, response.optJSONObject("vpn"))
                    val after = StarkVpn.config(app) != null
                    if (before != after) notifyVpnChanged()
                }
            }
            // Encerra a sessão se a lista ativa no início saiu do painel.
            if (AppSession.clearSessionIfPanelRemoved(app, activeAtStart)) notifySessionRevoked()
            // Sent after all writes. Discovery runs afterwards and sends its own notifySynced when
            // it fills a dns.
            notifySynced()
            for (pair in listsWithoutDns) discoverDnsAsync(app, pair.first, pair.second)
            changed
        } catch (_: Throwable) {
            -1
        } finally {
            // Runs on every path, including the early -1 returns inside the try.
            connection?.disconnect()
        }
    }

    /// Descobre e grava o DNS de uma lista que veio sem `dns` do painel,
    /// testando os candidatos em segundo plano (uma descoberta por username).
    private fun discoverDnsAsync(app: Context, username: String, password: String) {
        // One discovery per username at a time. A second request while one is running is dropped.
        if (!discovering.add(username)) return // ja' descobrindo
        discoveryExecutor.execute {
            try {
                val dns = discoverDns(app, Credentials(username, password))
                if (dns != null) {
                    // So' grava se a lista ainda estiver sem dns.
                    val saved = AppSession.lists(app).firstOrNull { it.username == username && it.dns.isBlank() }
                    if (saved != null && saved.dns.isBlank()) {
                        AppSession.upsertSavedList(app, Credentials(username, password), dns, saved.name.takeIf { n -> n.isNotBlank() }, saved.managed)
                        notifySynced()
                    }
                }
            } catch (_: Throwable) { }
            // Runs whether discovery succeeded, found nothing or threw, so the username can be
            // probed again later.
            discovering.remove(username)
        }
    }

    /// Descobre o servidor XUI da lista por player_api nos DNS candidatos. null
    /// se nenhum confirmar.
    private fun discoverDns(app: Context, credentials: Credentials): String? {
        // Its return value is unused; it is called before the candidates are read.
        DnsConfig.configured(app)
        // Candidates are tried in order, and the first one that validates wins. An exception on
        // one candidate moves on to the next.
        for (candidate in DnsConfig.orderedCandidates()) {
            try {
                if (validatesOnDns(credentials, candidate)) return candidate
            } catch (_: Throwable) { }
        }
        return null
    }

    private fun validatesOnDns(credentials: Credentials, base: String): Boolean {
        val playerApiUrl = Uri.parse(base.trimEnd('/')).buildUpon()
            .appendPath("player_api.php")
            .appendQueryParameter("username", credentials.username)
            .appendQueryParameter("password", credentials.password)
            .build().toString()
        // The User-Agent is picked by the scheme of the candidate base.
        val isHttp = base.startsWith("http://", ignoreCase = true)
        val req = Request.Builder().url(playerApiUrl)
            .header("Accept", "application/json")
            .header("User-Agent", if (isHttp) VLC_USER_AGENT else "STARKTV-Android/0.6")
            .build()
        StarkDoh.client.newCall(req).execute().use { resp ->
            if (resp.code != 200) return false
            val body = resp.body?.string() ?: return false
            val userInfo = JSONObject(body).optJSONObject("user_info") ?: return false
            // auth may arrive as the number 1, the string "1" or a boolean; toString and lowercase
            // accept "1" or "true". A missing auth counts as "0" and fails.
            val auth = userInfo.opt("auth")?.toString()?.lowercase() ?: "0"
            val status = userInfo.optString("status", "Active")
            if (auth != "1" && auth != "true") return false
            // A missing status defaults to Active, and a blank status is accepted.
            if (status.isNotBlank() && !status.equals("Active", true)) return false
            // exp_date em segundos; 0 ou ausente = sem expiração.
            userInfo.optString("exp_date", "").toLongOrNull()?.takeIf { it != 0L }?.let { exp ->
                return exp * 1000 > System.currentTimeMillis()
            }
            return true
        }
    }

    /// User-Agent usado nos candidatos HTTP.
    private const val VLC_USER_AGENT = "VLC/3.0.20 LibVLC/3.0.20"

    private fun readBounded(connection: HttpsURLConnection): String? = runCatching {
        connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            var total = 0
            while (true) {
                // Never asks for more than one byte past the limit. Once 16384 bytes have been
                // read, the next read requests 1 byte. If that byte arrives, total becomes 16385
                // and the result is null. A body of exactly 16384 bytes is accepted.
                val read = input.read(buffer, 0, minOf(buffer.size, MAX_RESPONSE_BYTES + 1 - total))
                if (read < 0) break
                total += read
                if (total > MAX_RESPONSE_BYTES) return null
                output.write(buffer, 0, read)
            }
            // Any I/O or decoding exception in the block is turned into null by runCatching.
            output.toString(StandardCharsets.UTF_8.name())
        }
    }.getOrNull()
}
