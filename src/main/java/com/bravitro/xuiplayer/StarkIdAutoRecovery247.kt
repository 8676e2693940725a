/*
 * Tries to recover a device ID from the server when the stored registration status is
 * NOT_REGISTERED. It builds a proof body through StarkXtreamBindingDraft, adds the password, and
 * POSTs it over HTTPS to a path derived from StarkControlPlane.CONFIG_URL. On a RECOVERED reply
 * with a well-formed ID, it passes that ID to StarkDeviceRegistration. The method must run off the
 * main thread, and any failure yields false.
 */
package com.bravitro.xuiplayer

import android.content.Context
import android.os.Looper

import org.json.JSONObject

import java.net.URL
import java.nio.charset.StandardCharsets

import javax.net.ssl.HttpsURLConnection

object StarkIdAutoRecovery247 {
    private const val STORE = "stark_device_registration_v5"
    private const val PROVIDER = "stark-primary"

    fun needed(context: Context): Boolean =
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString("license_status", null) == "NOT_REGISTERED"

    fun runForNewInstallation(context: Context, credentials: Credentials): Boolean {
        if (!needed(context)) return false
        // This throws IllegalStateException outside the try, so a main-thread call crashes instead
        // of returning false.
        check(Looper.myLooper() != Looper.getMainLooper()) { "RECOVERY_NOT_ON_MAIN_THREAD" }
        var connection: HttpsURLConnection? = null
        return try {
            val bodyJson = StarkXtreamBindingDraft.prepareProof(context, PROVIDER, credentials.username).apply {
                put("password", credentials.password)
            }
            val body = bodyJson.toString().toByteArray(StandardCharsets.UTF_8)
            if (body.size !in 1..4096) error("RECOVERY_REQUEST_TOO_LARGE")
            // Swaps the config path for the recovery path on the same host and port, so
            // .../v1/config.json becomes .../v5/device/xtream-link.
            val endpoint = URL(StarkControlPlane.url(StarkControlPlane.CONFIG_URL).removeSuffix("/v1/config.json") + "/v5/device/xtream-link")
            if (endpoint.protocol != "https") error("RECOVERY_HTTPS_REQUIRED")
            connection = (endpoint.openConnection() as HttpsURLConnection).apply {
                requestMethod = "POST"; doOutput = true; instanceFollowRedirects = false
                connectTimeout = 6_000; readTimeout = 9_000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
            StarkUpdateTls.configure(connection)
            connection.outputStream.use { it.write(body) }
            if (connection.responseCode != 200) return false
            val length = connection.contentLengthLong
            if (length > 8192L) error("RECOVERY_RESPONSE_TOO_LARGE")
            // Content length is -1 when unknown, so the body is capped as well; keeping 8193
            // characters is enough to detect a reply over the 8192 limit.
            val text = connection.inputStream.bufferedReader().use { it.readText() }.take(8193)
            if (text.length > 8192) error("RECOVERY_RESPONSE_TOO_LARGE")
            val response = JSONObject(text)
            if (response.optString("status") != "RECOVERED") return false
            val deviceId = response.optString("device_id", "")
            if (!Regex("STARK-[A-F0-9]{24}|[A-HJ-NP-Z2-9]{6}").matches(deviceId)) return false
            // Its result becomes the method's result.
            StarkDeviceRegistration.confirmServerRecoveredId(context, deviceId)
        } catch (ignored: Exception) {
            false
        } finally {
            connection?.disconnect()
        }
    }
}
