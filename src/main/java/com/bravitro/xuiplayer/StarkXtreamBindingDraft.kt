/*
 * Builds the signed device proof sent with assigned-lists sync and ID recovery requests, in the
 * same form as the registration request: installation and device ids, nonce, timestamp and public
 * key, signed with the device key (SHA256withECDSA, base64url) over the unsigned fields.
 */
package com.bravitro.xuiplayer

import android.content.Context
import android.util.Base64
import org.json.JSONObject
import java.security.SecureRandom
import java.security.Signature

object StarkXtreamBindingDraft {
    private const val PREFS = "stark_device_registration_v5"

    fun prepareProof(ctx: Context, providerId: String, username: String): JSONObject {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val proof = JSONObject()
            .put("provider_id", providerId)
            .put("username", username)
            .put("device_id", prefs.getString("device_id", "") ?: "")
            .put("installation_id", prefs.getString("installation_id", "") ?: "")
            .put("nonce", nonce)
            .put("timestamp", System.currentTimeMillis() / 1000L)
        val pair = StarkDeviceRegistration.signingKeyPair(ctx) ?: return proof
        val publicKey = Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP)
        proof.put("public_key", "-----BEGIN PUBLIC KEY-----\n" + publicKey.chunked(64).joinToString("\n") + "\n-----END PUBLIC KEY-----\n")
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(pair.private)
        signer.update(("STARK-TV-XTREAM-LINK-V1\n$proof").toByteArray(Charsets.UTF_8))
        return proof.put("signature", Base64.encodeToString(signer.sign(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
    }
}
