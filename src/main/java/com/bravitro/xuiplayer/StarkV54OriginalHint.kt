/*
 * Saves a hint that links the current device ID to an earlier original device ID, taken from a
 * registration JSON, and turns it into login-screen text. saveFromVerifiedRegistration writes or
 * clears three entries in a private preferences file. activeHint checks them again against the
 * device_id and license_status stored in the same file, and the three text methods use its result.
 * A saved hint shows only while its candidate ID still equals the stored device_id, so a changed
 * device_id hides the hint without deleting it.
 */
package com.bravitro.xuiplayer

import android.content.Context
import kotlin.Pair
import kotlin.text.Regex
import org.json.JSONObject

object StarkV54OriginalHint {
    private const val PREFS = "stark_device_registration_v5"
    private const val CANDIDATE = "v54_reference_candidate_id"
    private const val CANONICAL = "v54_reference_original_id"
    private const val TRIAL_DISPLAY = "v54_reference_trial_state"
    /**
     * An ID matches either "STARK-" plus 24 uppercase hex digits, or six characters from a set
     * without I, O, 0 and 1. matches() requires the whole string to fit, and an empty string never
     * does.
     */
    private val DEVICE = Regex("STARK-[A-F0-9]{24}|[A-HJ-NP-Z2-9]{6}")

    fun saveFromVerifiedRegistration(context: Context, registration: JSONObject) {
        val activeId = registration.optString("device_id", "")
        val status = registration.optString("license_status", "")
        val hint = registration.optJSONObject("identity_hint")
        val originalId = hint?.optString("original_device_id", "").orEmpty()
        val display = hint?.optString("trial_display", "").orEmpty()
        val hintStatus = hint?.optString("status", "").orEmpty()

        // Every condition must hold, and the hint status must pair with its own display: for
        // example, ORIGINAL_TRIAL_EXPIRED with TRIAL_PENDING is rejected.
        val valid = DEVICE.matches(activeId) &&
            DEVICE.matches(originalId) &&
            activeId != originalId &&
            status in setOf("TRIAL_EXPIRED", "NOT_REGISTERED", "EXPIRED", "TRIAL_ACTIVE") &&
            (
                (hintStatus == "ORIGINAL_TRIAL_EXPIRED" && display == "TRIAL_EXPIRED") ||
                    (hintStatus == "ORIGINAL_REFERENCE_REQUIRES_V51" && display == "REQUIRES_AUTHENTICATION") ||
                    (hintStatus == "ORIGINAL_TRIAL_REFERENCE" && display == "TRIAL_PENDING")
                )

        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        if (valid) {
            editor.putString(CANDIDATE, activeId)
                .putString(CANONICAL, originalId)
                .putString(TRIAL_DISPLAY, display)
        } else {
            // An invalid registration removes any hint saved earlier, so no outdated hint remains.
            editor.remove(CANDIDATE)
                .remove(CANONICAL)
                .remove(TRIAL_DISPLAY)
        }
        // commit() writes synchronously and returns false on failure, which check() turns into an
        // IllegalStateException.
        check(editor.commit()) { "Check failed." }
    }

    private fun activeHint(context: Context): Pair<String, String>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val active = prefs.getString("device_id", "").orEmpty()
        val candidate = prefs.getString(CANDIDATE, "").orEmpty()
        val original = prefs.getString(CANONICAL, "").orEmpty()
        val display = prefs.getString(TRIAL_DISPLAY, "").orEmpty()
        val status = prefs.getString("license_status", "").orEmpty()
        // device_id and license_status are not written by this object. If either is missing, empty
        // or does not match the saved candidate, the result is null.
        if (candidate != active ||
            !DEVICE.matches(active) ||
            !DEVICE.matches(original) ||
            active == original ||
            status !in setOf("TRIAL_EXPIRED", "NOT_REGISTERED", "EXPIRED", "TRIAL_ACTIVE")
        ) return null
        // Only the three displays that saving can store are accepted.
        if (display !in setOf("TRIAL_EXPIRED", "REQUIRES_AUTHENTICATION", "TRIAL_PENDING")) return null
        return original to display
    }

    /**
     * The text is null when there is no valid hint. REQUIRES_AUTHENTICATION labels the ID as the
     * original one.
     */
    fun loginIdLine(context: Context): String? =
        activeHint(context)?.let { (original, display) ->
            if (display == "REQUIRES_AUTHENTICATION") {
                "ID original do aparelho: $original"
            } else {
                "ID do aparelho: $original"
            }
        }

    fun loginStateLine(context: Context): String? =
        when (activeHint(context)?.second) {
            "TRIAL_EXPIRED" -> "Os 5 dias grátis terminaram. Contacte para ativar."
            "REQUIRES_AUTHENTICATION" -> "Ativação anterior encontrada. Entre para validar a licença."
            "TRIAL_PENDING" -> "Período de teste anterior identificado. Validação pendente."
            else -> null
        }

    /**
     * Unlike loginStateLine, TRIAL_PENDING gives no denial text here.
     */
    fun denialForUnregistered(context: Context): String? =
        when (activeHint(context)?.second) {
            "TRIAL_EXPIRED" -> "Os 5 dias grátis terminaram. Contacte para ativar."
            "REQUIRES_AUTHENTICATION" -> "Ativação anterior localizada. Entre para confirmar a licença."
            else -> null
        }
}
