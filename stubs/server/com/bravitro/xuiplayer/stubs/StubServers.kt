/*
 * Stand-in servers for runs and tests on this machine (the real panel and control plane cannot be
 * had). The Xtream-style panel (HTTP) serves stubs/server/catalog.json: player_api.php login with
 * exp_date, categories, streams, series and VOD info, and stream files under /live, /movie and
 * /series for known users. The control plane (HTTPS, self-signed certificate that this JVM is told
 * to trust) serves /v1/config.json, the lists and VPN assigned to a device from
 * stubs/server/control-plane.json, ID recovery that never recovers, and a licence server that
 * always refuses with TRIAL_EXPIRED. start() points the app's control-plane setting at it.
 */
package com.bravitro.xuiplayer.stubs

import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class StubServers private constructor(val panel: MockWebServer, val control: MockWebServer) : AutoCloseable {
    val panelUrl: String get() = "http://127.0.0.1:${panel.port}"
    val controlUrl: String get() = "https://127.0.0.1:${control.port}"

    override fun close() {
        panel.close()
        control.close()
    }

    companion object {
        private val localhost = InetAddress.getByName("127.0.0.1")

        fun start(dir: File = File("stubs/server")): StubServers {
            AndroidKeyStoreStandIn.install()
            val catalog = JSONObject(File(dir, "catalog.json").readText())
            val panel = MockWebServer().apply { dispatcher = PanelDispatcher(catalog); start(localhost, 0) }
            val panelUrl = "http://127.0.0.1:${panel.port}"
            val plan = JSONObject(File(dir, "control-plane.json").readText().replace("{panel}", panelUrl))
            val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost").build()
            val serverTls = HandshakeCertificates.Builder().heldCertificate(certificate).build()
            val clientTls = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
            HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.sslSocketFactory())
            val control = MockWebServer().apply {
                useHttps(serverTls.sslSocketFactory())
                dispatcher = ControlDispatcher(plan)
                start(localhost, 0)
            }
            return StubServers(panel, control).also { System.setProperty("xuiplayer.control_plane", it.controlUrl) }
        }

        internal fun json(body: Any, code: Int = 200) =
            MockResponse(code, headersOf("Content-Type", "application/json"), body.toString())
    }
}

private class PanelDispatcher(private val catalog: JSONObject) : Dispatcher() {
    private val episodeIds: Set<String> = catalog.getJSONObject("series_info").let { info ->
        info.keys().asSequence().flatMap { series ->
            val seasons = info.getJSONObject(series).getJSONObject("episodes")
            seasons.keys().asSequence().flatMap { season ->
                seasons.getJSONArray(season).let { episodes -> (0 until episodes.length()).map { episodes.getJSONObject(it).optString("id") } }
            }
        }.toSet()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.url
        val segments = url.pathSegments
        if (segments.firstOrNull() == "player_api.php") {
            val user = user(url.queryParameter("username"), url.queryParameter("password"))
                ?: return StubServers.json(JSONObject().put("user_info", JSONObject().put("auth", 0)))
            return when (val action = url.queryParameter("action")) {
                // The login reply holds only auth, status and exp_date inside user_info and has no
                // server_info block, whereas a real Xtream panel sends server_info beside a fuller
                // user_info.
                null -> StubServers.json(JSONObject().put("user_info", JSONObject().put("auth", 1)
                    .put("status", user.optString("status", "Active")).put("exp_date", user.optString("exp_date"))))
                "get_live_categories", "get_vod_categories", "get_series_categories",
                "get_live_streams", "get_vod_streams" -> StubServers.json(catalog.optJSONArray(action.removePrefix("get_")) ?: JSONArray())
                "get_series" -> StubServers.json(catalog.getJSONArray("series"))
                "get_series_info" -> info("series_info", url.queryParameter("series_id"))
                "get_vod_info" -> info("vod_info", url.queryParameter("vod_id"))
                else -> StubServers.json(JSONArray())
            }
        }
        // /live|movie|series/<user>/<password>/<id>.<ext>
        if (segments.size == 4 && user(segments[1], segments[2]) != null) {
            val id = segments[3].substringBefore('.').toIntOrNull()
            val ext = segments[3].substringAfter('.', "")
            val found = when (segments[0]) {
                "live" -> find("live_streams", "stream_id", id)?.takeIf { channel ->
                    val formats = channel.optJSONArray("formats")
                    formats == null || (0 until formats.length()).any { formats.optString(it) == ext }
                }
                "movie" -> find("vod_streams", "stream_id", id)
                "series" -> id?.takeIf { it.toString() in episodeIds }
                else -> null
            }
            // The body is plain text, the file name from the path repeated 64 times, sent as
            // video/<ext>; a real Xtream panel answers this path with the media stream itself.
            if (found != null) return MockResponse(200, headersOf("Content-Type", "video/$ext"), "stream ${segments[3]}\n".repeat(64))
        }
        return MockResponse(404, headersOf(), "")
    }

    private fun user(name: String?, password: String?): JSONObject? {
        val users = catalog.getJSONArray("users")
        return (0 until users.length()).map(users::getJSONObject)
            .firstOrNull { it.optString("username") == name && it.optString("password") == password }
    }

    private fun find(list: String, key: String, id: Int?): JSONObject? {
        val items = catalog.getJSONArray(list)
        return (0 until items.length()).map(items::getJSONObject).firstOrNull { it.optInt(key) == id }
    }

    private fun info(section: String, id: String?): MockResponse =
        catalog.getJSONObject(section).optJSONObject(id.orEmpty())?.let { StubServers.json(it) }
            ?: StubServers.json(JSONObject())
}

private class ControlDispatcher(private val plan: JSONObject) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = runCatching { JSONObject(request.body?.utf8().orEmpty()) }.getOrDefault(JSONObject())
        return when (request.url.encodedPath) {
            "/v1/config.json" -> StubServers.json(plan.getJSONObject("config"))
            "/v5/device/assigned-lists" -> {
                val assigned = plan.getJSONObject("assigned")
                val entry = assigned.optJSONObject(body.optString("device_id")) ?: assigned.getJSONObject("*")
                StubServers.json(JSONObject(entry.toString()).put("ok", true))
            }
            "/v5/device/xtream-link" -> StubServers.json(JSONObject().put("status", "NOT_RECOVERED"))
            "/v5/device/register" -> {
                // The licence server stand-in: a well-formed reply that always refuses.
                val key = body.optString("public_key").ifBlank { body.optString("installation_id") }
                val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
                val now = System.currentTimeMillis() / 1000L
                StubServers.json(JSONObject()
                    .put("device_id", "STARK-" + digest.take(12).joinToString("") { "%02X".format(it) })
                    .put("trial_status", "TRIAL_EXPIRED").put("trial_expires_at", now)
                    .put("server_time", now).put("activation_status", "PENDING")
                    .put("license_status", "TRIAL_EXPIRED").put("license_expires_at", JSONObject.NULL))
            }
            else -> MockResponse(404, headersOf(), "")
        }
    }
}
