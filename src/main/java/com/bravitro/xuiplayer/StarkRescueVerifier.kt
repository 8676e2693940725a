/*
 * Checks a signed JSON envelope and turns its payload into a Manifest, returning null on any
 * failure. verify parses the envelope and checks its exact shape, then decodes the payload and
 * signature from Base64. It verifies the signature over the raw payload bytes with the embedded EC
 * public key using SHA256withECDSA, and only after that parses the payload as claims. URL claims
 * go through optionalHttps and requireHttps, whose require failures throw and are caught by the
 * single catch in verify.
 */
package com.bravitro.xuiplayer

import android.util.Base64
import java.net.URI
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/** Verifica o manifesto de resgate DNS/controle assinado (ES256) com a
 * chave pública embutida. Qualquer falha de formato ou assinatura resulta em null. */
object StarkRescueVerifier {
    const val RESCUE_URL = "https://rescue.example/manifest.json"
    private const val PUBLIC_SPKI_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEtt3V6y7QexNEq/PgS2hfssp425WlnpnNk6quTdXuCjendy7kvUEh+Euw0Z6AGOL+blw9ZnKZ6j9shW4yowvp+w=="

    data class Manifest(
        val revision: Long,
        val environment: String,
        val appUseEnabled: Boolean,
        val primaryDns: String,
        val backupDns: String?,
        val controlUrl: String?
    )

    fun verify(document: String): Manifest? {
        return try {
            // Caps the document at 8192 UTF-8 bytes before any JSON parsing happens.
            require(document.toByteArray().size <= 8 * 1024)
            val envelope = JSONObject(document)
            // Exactly four keys are allowed, so any extra envelope field makes the whole document
            // invalid.
            require(envelope.length() == 4 && envelope.getInt("schema") == 2 &&
                envelope.getString("algorithm") == "ES256")
            val payload = Base64.decode(envelope.getString("payload_b64"), Base64.DEFAULT)
            val signature = Base64.decode(envelope.getString("signature_b64"), Base64.DEFAULT)
            // Bounds both decoded sizes before the signature check; an empty payload is rejected
            // here.
            require(payload.size in 1..4096 && signature.size in 64..128)
            val key = KeyFactory.getInstance("EC").generatePublic(
                X509EncodedKeySpec(Base64.decode(PUBLIC_SPKI_B64, Base64.DEFAULT))
            )
            val verifier = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(key); update(payload)
            }
            // Claims are parsed only after the signature matches, so no unsigned bytes reach the
            // checks below.
            require(verifier.verify(signature)) { "Assinatura invalida" }

            val claims = JSONObject(String(payload))
            require(claims.length() == 7 && claims.getInt("schema") == 2)
            // Revision must be an integral JSON number above zero; a fractional or string value
            // fails the type check.
            val revision = claims.get("revision").also {
                require(it is Int || it is Long)
            }.let { (it as Number).toLong() }.also {
                require(it > 0)
            }
            val environment = claims.getString("environment").also {
                require(it == "staging" || it == "production")
            }
            val appUseEnabled = claims.get("app_use_enabled").also {
                require(it is Boolean)
            } as Boolean
            // Um manifesto de homologação nunca pode habilitar o uso do app.
            require(!appUseEnabled || environment == "production")
            val primary = requireHttps(claims.getString("primary_dns"))
            val backup = optionalHttps(claims, "backup_dns")
            val control = optionalHttps(claims, "control_url")

            Manifest(revision, environment, appUseEnabled, primary, backup, control)
        } catch (e: Exception) { null }
    }

    /**
     * A missing key and an explicit JSON null both give null; any other value must pass
     * requireHttps.
     */
    private fun optionalHttps(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else requireHttps(json.getString(key))

    private fun requireHttps(value: String): String {
        require(value.length in 1..500)
        val uri = URI(value)
        // A relative value has a null scheme, and the null-safe equals then yields false, so it is
        // rejected; a malformed value makes URI throw, which verify also turns into null.
        require(uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank() &&
            uri.userInfo == null && uri.fragment == null)
        return value
    }
}
