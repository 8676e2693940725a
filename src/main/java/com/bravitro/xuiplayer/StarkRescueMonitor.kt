/*
 * Fetches a signed JSON manifest over HTTPS on one background thread, checks it with
 * StarkRescueVerifier, and caches the signed text in SharedPreferences together with the highest
 * revision accepted and the wall-clock times of the last attempt and the last success.
 * refreshAsync uses an atomic flag so that only one refresh runs at a time. refresh throttles
 * requests, caps the response size, rejects older revisions and rejects a repeated revision whose
 * text differs, then stores the result and calls DnsConfig.applyRescueIfNeeded. validCachedRescue
 * re-verifies the cached text on every call instead of trusting the stored copy.
 */
package com.bravitro.xuiplayer

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection

object StarkRescueMonitor {
    private const val TAG = "StarkRescue"
    private const val PREFS = "starktv_cloudflare_resgate_v1"
    private const val KEY_REVISION = "highest_revision"
    private const val KEY_LAST_ATTEMPT = "last_attempt_wall_ms"
    private const val KEY_LAST_SUCCESS = "last_success_wall_ms"
    private const val KEY_SIGNED = "signed_json"

    /**
     * This is six hours, 21,600,000 ms, after a success. After a failed attempt, the next try
     * waits only one minute.
     */
    private const val SUCCESS_INTERVAL_MS = 6L * 60L * 60L * 1000L
    private const val FAILURE_RETRY_INTERVAL_MS = 60L * 1000L
    private const val MAX_RESPONSE_BYTES = 8192

    private val running = AtomicBoolean(false)
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Returns null when nothing is cached, when verification fails, when the revision is below the
     * stored highest, or when the manifest is not enabled or not for the production environment.
     */
    fun validCachedRescue(context: Context): StarkRescueVerifier.Manifest? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val signed = prefs.getString(KEY_SIGNED, null) ?: return null
        val manifest = StarkRescueVerifier.verify(signed) ?: return null
        val highestRevision = prefs.getLong(KEY_REVISION, 0L)
        if (manifest.revision < highestRevision) return null
        return manifest.takeIf { it.appUseEnabled && it.environment == "production" }
    }

    fun refreshAsync(context: Context) {
        Log.i(TAG, "DIAG: consulta Cloudflare solicitada; sem bloqueio do login")
        // compareAndSet lets concurrent callers return at once. The flag is cleared in finally,
        // even when refresh throws.
        if (!running.compareAndSet(false, true)) {
            Log.i(TAG, "DIAG: consulta ja em execucao")
            return
        }
        // Only the application context is captured by the queued task, not the caller's context.
        val appContext = context.applicationContext
        executor.execute {
            try {
                refresh(appContext)
            } catch (exception: Exception) {
                Log.w(TAG, "DIAG: consulta falhou; tipo=${exception.javaClass.simpleName}")
            } finally {
                running.set(false)
            }
        }
    }

    private fun refresh(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastAttempt = prefs.getLong(KEY_LAST_ATTEMPT, 0L)
        val lastSuccess = prefs.getLong(KEY_LAST_SUCCESS, 0L)
        val priorRevision = prefs.getLong(KEY_REVISION, 0L)
        val priorSigned = prefs.getString(KEY_SIGNED, null)

        Log.i(TAG, "DIAG: cachePresente=${priorSigned != null}; maiorRevisao=$priorRevision")
        // now >= lastSuccess makes a wall clock set backwards fall through and fetch again instead
        // of skipping. For example, a success one hour ago skips the fetch; one seven hours ago
        // continues.
        if (now >= lastSuccess && lastSuccess > 0L && now - lastSuccess < SUCCESS_INTERVAL_MS) {
            Log.i(TAG, "DIAG: manifesto em cache recente, consulta HTTP dispensada")
            return
        }
        if (now >= lastAttempt && lastAttempt > 0L && now - lastAttempt < FAILURE_RETRY_INTERVAL_MS) {
            Log.i(TAG, "DIAG: aguardando intervalo minimo antes de nova tentativa HTTP")
            return
        }
        // The attempt time is stored before the network call, so a failing request still triggers
        // the one-minute back-off.
        prefs.edit().putLong(KEY_LAST_ATTEMPT, now).apply()

        Log.i(TAG, "DIAG: iniciando consulta HTTPS Cloudflare")
        val url = URL("https://manifest-host.example/manifest.json")
        val connection = (url.openConnection() as HttpsURLConnection).apply {
            // With redirects off, a 3xx response ends the refresh, since only status 200
            // continues.
            instanceFollowRedirects = false
            connectTimeout = 3_000
            readTimeout = 3_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
        }

        try {
            val status = connection.responseCode
            Log.i(TAG, "DIAG: resposta HTTP=$status")
            if (status != 200) return
            // An unknown length is reported as -1 and passes this check, so the streaming loop
            // below also enforces the limit.
            if (connection.contentLengthLong > MAX_RESPONSE_BYTES) {
                Log.w(TAG, "DIAG: arquivo ultrapassa limite de seguranca")
                return
            }

            val buffer = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val chunk = ByteArray(1024)
                while (true) {
                    val read = input.read(chunk)
                    if (read == -1) break
                    buffer.write(chunk, 0, read)
                    // The limit is checked after each 1024-byte chunk, so at most one chunk past
                    // 8192 bytes is buffered before giving up.
                    if (buffer.size() > MAX_RESPONSE_BYTES) {
                        Log.w(TAG, "DIAG: arquivo recebido ultrapassa limite de seguranca")
                        return
                    }
                }
            }
            val signed = buffer.toByteArray().toString(Charsets.UTF_8)
            val manifest = StarkRescueVerifier.verify(signed)
            if (manifest == null) {
                Log.w(TAG, "DIAG: documento rejeitado: assinatura, schema ou formato invalido")
                return
            }
            // Revisions never go backwards; anything below the stored highest is discarded.
            if (manifest.revision < priorRevision) {
                Log.w(TAG, "DIAG: revisao anterior rejeitada")
                return
            }
            // A repeated revision is accepted only if it is byte-identical to the cache, and then
            // only the success time is refreshed. With no cached text, an equal revision falls
            // through and is stored.
            if (manifest.revision == priorRevision && priorSigned != null) {
                if (priorSigned != signed) {
                    Log.w(TAG, "DIAG: revisao repetida com documento diferente rejeitada")
                    return
                }
                prefs.edit().putLong(KEY_LAST_SUCCESS, now).apply()
                Log.i(TAG, "DIAG: manifesto em cache corresponde ao recebido; assinatura valida; revisao=$priorRevision")
                DnsConfig.applyRescueIfNeeded(context)
                return
            }
            // commit is synchronous, so applyRescueIfNeeded runs only after the write reports
            // success.
            val persisted = prefs.edit()
                .putString(KEY_SIGNED, signed)
                .putLong(KEY_REVISION, manifest.revision)
                .putLong(KEY_LAST_SUCCESS, now)
                .commit()
            if (persisted) {
                DnsConfig.applyRescueIfNeeded(context)
                Log.i(
                    TAG,
                    "DIAG: assinatura Cloudflare VALIDA; revisao=${manifest.revision}; " +
                        "ambiente=${manifest.environment}; ativado=${manifest.appUseEnabled}"
                )
            } else {
                Log.w(TAG, "DIAG: falha ao gravar manifesto assinado no cache")
            }
        } finally {
            // The connection is disconnected in finally, so it is released on every early return.
            connection.disconnect()
        }
    }
}
