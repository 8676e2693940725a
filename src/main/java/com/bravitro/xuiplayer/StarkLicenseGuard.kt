/*
 * Decides, from locally stored registration data, whether the app may be used, and fails closed:
 * anything it cannot confirm counts as blocked. isBlocked reads license_status from one
 * preferences file. Denied statuses block, PERMANENT_ACTIVE allows, and TRIAL_ACTIVE or
 * ANNUAL_ACTIVE allow only while remainingSeconds stays positive. A missing status allows only
 * through legacyPaidUpgradeGrace. enforce is the activity entry point: it starts monitoring
 * through StarkDeviceRegistration and, if blocked, sends the user to LoginActivity;
 * nextLocalCheckMillis sets the re-check pace and denialMessage gives the text. Code here only
 * reads these preferences, never writes them.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock

/** Fail-closed: sem prova local de ACTIVE/TRIAL válidos, a app não abre. */
object StarkLicenseGuard {
    private const val PREFS = "stark_device_registration_v5"

    // Maximum uptime (6h) since the last save during which a legacy paid
    // registration still gets grace (see `legacyPaidUpgradeGrace` below).
    private const val LEGACY_MAX_SEC = 21_600L

    /**
     * These statuses block at once, whatever times are stored.
     */
    private val denied = setOf("BLOCKED", "REVOKED", "NOT_REGISTERED", "EXPIRED", "TRIAL_EXPIRED")

    /** Segundos restantes calculados localmente desde a última data do servidor. */
    private fun remainingSeconds(context: Context, status: String?): Long? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val savedServer = p.getLong("server_time", 0L)
        // A trial counts down to trial_expires_at, and an annual licence to license_expires_at.
        val expires = if (status == "TRIAL_ACTIVE") p.getLong("trial_expires_at", 0L) else p.getLong("license_expires_at", 0L)
        // With no server time or expiry on file, it returns null, which isBlocked treats as
        // blocked.
        if (savedServer <= 0L || expires <= 0L) return null
        val uptimeSaved = p.getLong("uptime_at_save", 0L)
        val wallSaved = p.getLong("wall_at_save", 0L)
        // Monotonic uptime is used first; after a reboot it restarts below uptimeSaved, so the
        // wall clock is used instead, and a wall clock set back before the save gives null.
        // Example: a 3600 s window with 60 s of uptime elapsed leaves 3540.
        val elapsed = when {
            uptimeSaved > 0L && SystemClock.elapsedRealtime() >= uptimeSaved ->
                (SystemClock.elapsedRealtime() - uptimeSaved) / 1000L
            wallSaved > 0L && System.currentTimeMillis() >= wallSaved ->
                (System.currentTimeMillis() - wallSaved) / 1000L
            else -> return null
        }
        return expires - savedServer - elapsed
    }

    // Grace only for an install that was paid (ACTIVE) with a hidden trial,
    // whose on-file device_id matches the expected format, and whose last
    // save is at most LEGACY_MAX_SEC of uptime old.
    private fun legacyPaidUpgradeGrace(context: Context): Boolean {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (p.getString("activation_status", null) != "ACTIVE") return false
        if (p.getString("trial_status", null) != "HIDDEN") return false
        val deviceId = p.getString("device_id", null)?.takeIf {
            // device_id must match one of these two formats exactly, or there is no grace.
            it.matches(Regex("STARK-[A-F0-9]{24}|[A-HJ-NP-Z2-9]{6}"))
        } ?: return false
        val serverSaved = p.getLong("server_time", 0L)
        val uptimeAtSave = p.getLong("uptime_at_save", 0L)
        val nowUptime = android.os.SystemClock.elapsedRealtime()
        // A reboot makes nowUptime smaller than uptimeAtSave, which ends the grace.
        if (serverSaved <= 0L || uptimeAtSave <= 0L || nowUptime < uptimeAtSave) return false
        val deltaSec = (nowUptime - uptimeAtSave) / 1000L
        if (deltaSec > LEGACY_MAX_SEC) return false
        // An unknown expiry keeps the grace; a known one must still lie ahead.
        val expiryKnown = p.getBoolean("license_expiry_known", false)
        if (!expiryKnown) return true
        val expiresAt = p.getLong("license_expires_at", 0L)
        // Estimates the current server time as the saved server time plus the uptime elapsed since
        // the save.
        val approxNow = serverSaved + deltaSec
        return expiresAt > approxNow
    }

    fun isBlocked(context: Context): Boolean {
        val status = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("license_status", null)
            ?: return !legacyPaidUpgradeGrace(context)
        // For a timed status, a null remaining (no data, or a clock moved back) blocks just like
        // zero or negative time.
        return when {
            status in denied -> true
            status == "PERMANENT_ACTIVE" -> false
            status == "TRIAL_ACTIVE" || status == "ANNUAL_ACTIVE" -> {
                val remaining = remainingSeconds(context, status)
                remaining == null || remaining <= 0L
            }
            // Resposta desconhecida nunca pode libertar acesso por engano.
            else -> true
        }
    }

    /** Intervalo até à próxima verificação local da licença. */
    fun nextLocalCheckMillis(context: Context): Long {
        val status = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("license_status", null)
        // Statuses with no countdown are re-checked every 30 s.
        if (status != "TRIAL_ACTIVE" && status != "ANNUAL_ACTIVE") return 30_000L
        val remaining = remainingSeconds(context, status) ?: return 1_000L
        if (remaining <= 0L) return 1_000L
        // Caps the wait at the time left, so a check lands at expiry; for example, 12 s left gives
        // 12000 ms.
        return minOf(30_000L, remaining * 1_000L)
    }

    fun denialMessage(context: Context): String {
        val reasonStatus = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("license_status", null)
        return when (reasonStatus) {
            null -> "Aguarde a validação do aparelho. Ligue-se à internet."
            "NOT_REGISTERED" -> StarkV54OriginalHint.denialForUnregistered(context)
                ?: "Este aparelho foi excluído ou transferido. Contacte o suporte."
            "REVOKED" -> "Este aparelho foi excluído ou transferido. Contacte o suporte."
            "EXPIRED", "ANNUAL_ACTIVE" -> "A licença terminou. Contacte para renovar."
            "TRIAL_EXPIRED", "TRIAL_ACTIVE" -> "Os 5 dias grátis terminaram. Contacte para ativar."
            else -> "Este aparelho está bloqueado. Contacte o suporte."
        }
    }

    fun enforce(activity: Activity): Boolean {
        StarkDeviceRegistration.ensureMonitoring(activity)
        if (!isBlocked(activity)) return false
        // LoginActivity is never redirected to itself, and an activity already finishing or
        // destroyed is left alone.
        if (activity !is LoginActivity && !activity.isFinishing && !activity.isDestroyed) {
            activity.startActivity(Intent(activity, LoginActivity::class.java).apply {
                // Clearing the task means Back cannot return to a blocked screen.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            activity.finish()
        }
        // Returns true whenever blocked, even if no redirect happened, so the caller should stop
        // its own setup.
        return true
    }
}
