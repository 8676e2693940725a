/*
 * Registers this installation with a remote endpoint using an EC P-256 key pair, stores the
 * server's trial and license state in shared preferences, and shows that state in a login banner
 * and a notice dialog. ensureMonitoring installs activity lifecycle callbacks; the first start of
 * each foreground period bumps foregroundEpoch and queues register on a single-thread executor,
 * whose result is handled back on the main thread. There the banner is redrawn, a missing device
 * id triggers a backed-off retry, StarkLicenseGuard enforcement is rescheduled, and HomeActivity
 * may get a notice once per process. The key pair and installation id are derived from ANDROID_ID
 * when possible, so they repeat across reinstalls, with random keystore-based fallbacks.
 */
package com.bravitro.xuiplayer

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.lang.ref.WeakReference
import java.math.BigInteger
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.EllipticCurve
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import kotlin.math.max
import org.json.JSONObject

object StarkDeviceRegistration {
    private const val TAG = "StarkV5"
    private const val PREFS = "stark_device_registration_v5"
    private const val ALIAS = "stark-device-v5-p256"
    private const val DEVICE_KEY_DOMAIN = "stark-tv-device-key-v1"
    private const val INSTALLATION_ID_DOMAIN = "stark-tv-installation-id-v1"
    /**
     * Five days in seconds (5 × 86,400 = 432,000); besides the local trial length, renewalDays
     * uses it as the upper bound for showing a renewal countdown.
     */
    private const val TRIAL_SECONDS = 5L * 24L * 60L * 60L
    /**
     * One worker thread, so queued register calls from refreshRegistration run one after another
     * and never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var callbacksInstalled = false
    /**
     * Activities started but not yet stopped; the transition from 0 marks a new foreground period.
     */
    private var visibleActivities = 0
    private var foregroundEpoch = 0L
    /**
     * Epoch whose registration result has not come back yet; while it equals foregroundEpoch,
     * maybeShowNotice stays silent so the notice is not based on stale preferences.
     */
    private var pendingEpoch = -1L
    private var notifiedEpoch = -1L
    /**
     * Together with notifiedEpoch this limits the notice dialog to once per foreground period and,
     * through this flag, once per process.
     */
    private var noticeShownInProcess = false
    /**
     * Weak references keep this process-wide object from holding destroyed activities, views or
     * dialogs alive.
     */
    private var visibleRef: WeakReference<Activity>? = null
    private var homeRef: WeakReference<Activity>? = null
    private var loginBannerRef: WeakReference<TextView>? = null
    private var dialogRef: WeakReference<AlertDialog>? = null

    private val enforcementHandler = Handler(Looper.getMainLooper())
    /**
     * Periodic re-check on the currently visible activity; it reschedules itself only while
     * StarkLicenseGuard.enforce returns false, using the delay nextLocalCheckMillis gives, and
     * stops once the activity is gone or finishing.
     */
    private val enforcementTick = object : Runnable {
        override fun run() {
            val activity = visibleRef?.get() ?: return
            if (activity.isFinishing || activity.isDestroyed) return
            if (!StarkLicenseGuard.enforce(activity)) {
                enforcementHandler.postDelayed(this, StarkLicenseGuard.nextLocalCheckMillis(activity))
            }
        }
    }

    private val lifecycle = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            // Only the first start after all activities stopped opens a new epoch and queues a
            // registration; the counter is raised afterwards so this check sees the old count.
            if (visibleActivities == 0) {
                foregroundEpoch += 1L
                pendingEpoch = foregroundEpoch
                refreshRegistration(activity.applicationContext, foregroundEpoch)
            }
            visibleActivities += 1
        }

        override fun onActivityResumed(activity: Activity) {
            visibleRef = WeakReference(activity)
            // Removing any queued tick before posting keeps at most one tick chain pending when
            // activities resume in turn.
            enforcementHandler.removeCallbacks(enforcementTick)
            if (!StarkLicenseGuard.enforce(activity)) {
                enforcementHandler.postDelayed(enforcementTick,
                    StarkLicenseGuard.nextLocalCheckMillis(activity))
                // Branding, the home reference and the notice apply only to HomeActivity, and only
                // when enforcement did not return true.
                if (activity is HomeActivity) {
                    StarkBranding.home(activity)
                    homeRef = WeakReference(activity)
                    maybeShowNotice(activity)
                }
            }
        }

        override fun onActivityPaused(activity: Activity) {
            // A later resume may already have replaced visibleRef, so the tick is cancelled only
            // when the paused activity is still the tracked one.
            if (visibleRef?.get() === activity) {
                enforcementHandler.removeCallbacks(enforcementTick)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            // Callbacks can be installed after an activity has already started, so its stop
            // arrives without a counted start; clamping at 0 keeps the count from going negative.
            visibleActivities = (visibleActivities - 1).coerceAtLeast(0)
            if (homeRef?.get() === activity) homeRef = null
        }
        override fun onActivityDestroyed(activity: Activity) {
            if (visibleRef?.get() === activity) visibleRef = null
            if (homeRef?.get() === activity) {
                // Dismissing the dialog with its home activity avoids showing a dialog attached to
                // a dead window.
                dialogRef?.get()?.dismiss(); dialogRef = null; homeRef = null
            }
        }
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    }

    /**
     * Can be called repeatedly: the first-open timestamps are written only once, and the flag
     * keeps the callbacks from being registered twice.
     */
    fun ensureMonitoring(activity: Activity) {
        val app = activity.application
        ensureLocalStart(app)
        if (!callbacksInstalled) {
            callbacksInstalled = true
            app.registerActivityLifecycleCallbacks(lifecycle)
        }
    }

    /**
     * Adds a status banner to the activity's content view, fills it from preferences and keeps it
     * refreshed every minute.
     */
    fun attach(activity: Activity) {
        val app = activity.application
        ensureMonitoring(activity); StarkBranding.login(activity)
        val banner = TextView(activity).apply {
            textSize = 20f; setTypeface(null, Typeface.BOLD)
            setTextColor(Color.WHITE)
            setPadding(dp(activity, 14), dp(activity, 14), dp(activity, 14), dp(activity, 14))
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(0xff34245f.toInt()); cornerRadius = dp(activity, 10).toFloat()
            }
        }
        val root = activity.findViewById<FrameLayout>(android.R.id.content)
        // Only the first child of the content frame is inspected, either a vertical LinearLayout
        // or a ScrollView wrapping one.
        val first = root.getChildAt(0)
        // Prefer inserting at the top of a vertical column layout; otherwise overlay at the bottom.
        val column = when (first) {
            is LinearLayout -> first.takeIf { it.orientation == LinearLayout.VERTICAL }
            is ScrollView -> (first.getChildAt(0) as? LinearLayout)?.takeIf {
                it.orientation == LinearLayout.VERTICAL
            }
            else -> null
        }
        if (column != null) {
            column.addView(banner, 0, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(activity, 7) })
        } else {
            root.addView(banner, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            ).apply {
                setMargins(dp(activity, 12), 0, dp(activity, 12), dp(activity, 8))
            })
        }
        // Stored so a finished registration in refreshRegistration can redraw this banner.
        loginBannerRef = WeakReference(banner)
        showLoginBanner(app, banner)
        // When monitoring was installed by this same call while the activity was already started,
        // visibleActivities is still 0, so no registration is queued here.
        if (visibleActivities > 0 && !hasValidDeviceId(app)) {
            refreshRegistration(app, foregroundEpoch)
        }
        attachRefreshDay(banner, activity, app)
    }

    /**
     * Re-posts itself every 60 s and ends the chain once the activity is finishing or destroyed,
     * or the view is detached.
     */
    private fun attachRefreshDay(view: TextView, activity: Activity, app: Application) {
        view.postDelayed({
            if (!activity.isFinishing && !activity.isDestroyed && view.isAttachedToWindow) {
                showLoginBanner(app, view)
                attachRefreshDay(view, activity, app)
            }
        }, 60_000L)
    }

    /**
     * Rounds to the nearest pixel; for example 14 dp at density 2.0 gives 28.5, truncated to 28
     * after the 0.5 is added.
     */
    private fun dp(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    private fun showLoginBanner(c: Context, banner: TextView) {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored id is shown only if it matches one of the two accepted formats; otherwise the
        // "registering" placeholder is used.
        val device = p.getString("device_id", null)
            ?.takeIf { it.matches(Regex("STARK-[A-F0-9]{24}|[A-HJ-NP-Z2-9]{6}")) }
            ?.let { "ID do aparelho: $it" } ?: "ID do aparelho: registrando..."
        val blocked = StarkLicenseGuard.isBlocked(c)
        val activated = isActivated(c)
        // Ceiling division to whole days: 1 s left gives 1 day, 86,400 s gives 1, 86,401 s gives
        // 2, and 0 gives 0.
        val remaining = (remainingSeconds(c) + 86_399L) / 86_400L
        // Precedence is blocked, then activated, then the trial countdown; when activated but
        // renewalDays is null the status is null and only the id line is shown.
        val status = when {
            blocked -> StarkLicenseGuard.denialMessage(c)
            activated -> renewalDays(c)?.let {
                "Atenção! Sua licença STARK TV vence em ${if (it == 1L) "1 dia" else "$it dias"}. Renove sua aplicação."
            }
            remaining == 0L -> "Teste grátis STARK TV encerrado."
            remaining == 1L -> "Teste grátis STARK TV: 1 dia restante."
            else -> "Teste grátis STARK TV: $remaining dias restantes."
        }
        // Lines from StarkV54OriginalHint, when non-null, replace the id line and the status line.
        val originalId = StarkV54OriginalHint.loginIdLine(c) ?: device
        val originalState = StarkV54OriginalHint.loginStateLine(c)
        val finalStatus = originalState ?: status
        val text = finalStatus?.let { "$it\n$originalId" } ?: originalId
        val spannable = SpannableString(text)
        // The id is always the last line of the text, so its span starts at the total length minus
        // the id length.
        val idStart = text.length - originalId.length
        spannable.setSpan(
            RelativeSizeSpan(1f), idStart, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            StyleSpan(Typeface.NORMAL), idStart, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        banner.visibility = View.VISIBLE; banner.text = spannable
    }

    /**
     * Runs register off the main thread; failures are only logged with the stage, type and HTTP
     * code, and the main-thread follow-up runs whether or not registration succeeded.
     */
    private fun refreshRegistration(app: Context, epoch: Long) {
        executor.execute {
            try { register(app) }
            catch (expected: Exception) {
                val failure = expected as? RegistrationFailure
                Log.w(TAG, "Sincronizacao V5 indisponivel: STAGE=" +
                    "${failure?.stage ?: "UNKNOWN"} TYPE=" +
                    "${failure?.failureType ?: expected.javaClass.simpleName} HTTP=" +
                    "${failure?.httpStatus ?: 0}")
            }
            mainHandler.post {
                // Only the result for the same epoch clears the pending mark, so a slow result
                // from an older foreground period does not unblock the notice for a newer one.
                if (pendingEpoch == epoch) pendingEpoch = -1L
                loginBannerRef?.get()?.let { showLoginBanner(app, it) }
                maybeScheduleRegisterRetry(app)
                visibleRef?.get()?.let {
                    enforcementHandler.removeCallbacks(enforcementTick)
                    if (!StarkLicenseGuard.enforce(it)) {
                        enforcementHandler.postDelayed(enforcementTick,
                            StarkLicenseGuard.nextLocalCheckMillis(it))
                    }
                }
                // Home refresh and the notice happen only if no new foreground period began while
                // the request ran.
                if (foregroundEpoch == epoch && !StarkLicenseGuard.isBlocked(app)) {
                homeRef?.get()?.let { StarkBranding.refreshHome(it); maybeShowNotice(it) }
            }
            }
        }
    }

    /**
     * Accepts "STARK-" plus 24 uppercase hex digits, or 6 characters from a set without I, O, 0
     * and 1; the same pattern is used in showLoginBanner, acceptServerStatus and
     * confirmServerRecoveredId.
     */
    private fun hasValidDeviceId(c: Context): Boolean =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("device_id", null)
            ?.matches(Regex("STARK-[A-F0-9]{24}|[A-HJ-NP-Z2-9]{6}")) == true

    /**
     * Counts retries for exponential backoff; reset once a valid id is stored.
     */
    private var registerRetryCount = 0
    private fun maybeScheduleRegisterRetry(app: Context) {
        if (hasValidDeviceId(app)) { registerRetryCount = 0; return }
        if (visibleActivities == 0) return
        // The delay doubles from 10 s and is capped: retries 0, 1, 2 wait 10 s, 20 s and 40 s,
        // while retry 3 and later compute 80 s and are capped to 60 s.
        val delay = minOf(10_000L shl registerRetryCount.coerceAtMost(3), 60_000L)
        registerRetryCount++
        mainHandler.postDelayed({
            // Conditions are checked again when the retry fires, since the app may have gone to
            // the background or registered in the meantime.
            if (visibleActivities == 0) return@postDelayed
            if (hasValidDeviceId(app)) { registerRetryCount = 0; return@postDelayed }
            refreshRegistration(app, foregroundEpoch)
        }, delay)
    }

    /**
     * Records the first-open time once, both as wall-clock and as elapsedRealtime; commit is
     * synchronous, and check throws if the write fails.
     */
    private fun ensureLocalStart(c: Context) {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!p.contains("local_first_open_wall_ms"))
            check(p.edit().putLong("local_first_open_wall_ms", System.currentTimeMillis())
                .putLong("local_first_open_elapsed_ms", SystemClock.elapsedRealtime()).commit())
    }

    /**
     * Activated means the server hid the trial and reported ACTIVE activation, as stored by
     * acceptServerStatus.
     */
    private fun isActivated(c: Context): Boolean {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return p.getString("trial_status", null) == "HIDDEN" &&
            p.getString("activation_status", null) == "ACTIVE"
    }

    /**
     * Days until license expiry, counted from the server time saved with the last response plus
     * time elapsed since then, or null when activation, expiry or timestamps are unknown.
     */
    private fun renewalDays(c: Context): Long? {
        if (!isActivated(c)) return null
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!p.getBoolean("license_expiry_known", false)) return null
        val expires = p.getLong("license_expires_at", 0L)
        val serverTime = p.getLong("server_time", 0L)
        if (expires <= 0L || serverTime <= 0L) return null
        val up = p.getLong("uptime_at_save", 0L)
        val wall = p.getLong("wall_at_save", 0L)
        // elapsedRealtime is preferred because changing the clock does not affect it; a value
        // below the saved uptime means a reboot reset it, so wall-clock time is used instead.
        val gone = when {
            up > 0L && SystemClock.elapsedRealtime() >= up ->
                (SystemClock.elapsedRealtime() - up) / 1000L
            wall > 0L -> max(0L, System.currentTimeMillis() - wall) / 1000L
            else -> return null
        }
        val remaining = expires - serverTime - gone
        // Null outside the last five days; for example expires − server = 200,000 s with 20,000 s
        // gone leaves 180,000 s, which rounds up to 3 days.
        if (remaining <= 0L || remaining > TRIAL_SECONDS) return null
        return (remaining + 86_399L) / 86_400L
    }

    private fun remainingSeconds(c: Context): Long {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With no server response stored yet, the trial is counted locally from ensureLocalStart's
        // first-open values; a missing wall value defaults to now, so used is 0.
        if (!p.contains("trial_status")) {
            val wall = p.getLong("local_first_open_wall_ms", System.currentTimeMillis())
            val start = p.getLong("local_first_open_elapsed_ms", 0L)
            val used = if (start > 0L && SystemClock.elapsedRealtime() >= start)
                (SystemClock.elapsedRealtime() - start) / 1000L
            else max(0L, System.currentTimeMillis() - wall) / 1000L
            return max(0L, TRIAL_SECONDS - used)
        }
        val up = p.getLong("uptime_at_save", 0L)
        // After a server response, the saved trial expiry minus the saved server time minus the
        // time elapsed since saving gives the remaining seconds, floored at 0.
        val gone = if (up > 0L && SystemClock.elapsedRealtime() >= up) (SystemClock.elapsedRealtime() - up) / 1000L
        else max(0L, System.currentTimeMillis() - p.getLong("wall_at_save", 0L)) / 1000L
        return max(0L, p.getLong("trial_expires_at", 0L) - p.getLong("server_time", 0L) - gone)
    }

    /**
     * Shows at most one blocking-free reminder dialog per process: a renewal countdown when
     * activated, otherwise the trial days left.
     */
    private fun maybeShowNotice(activity: Activity) {
        if (activity !is HomeActivity || activity.isFinishing || activity.isDestroyed) return
        if (StarkLicenseGuard.isBlocked(activity) || visibleActivities == 0) return
        if (pendingEpoch == foregroundEpoch || notifiedEpoch == foregroundEpoch ||
            noticeShownInProcess) return
        val c = activity.applicationContext
        if (isActivated(c)) {
            val days = renewalDays(c)
            if (days == null) {
                // Outside the renewal window any old dialog is closed and the epoch is marked
                // handled, without using up the once-per-process flag.
                dialogRef?.get()?.dismiss(); dialogRef = null
                notifiedEpoch = foregroundEpoch
                return
            }
            // A dialog already on screen counts as this period's notice instead of opening a
            // second one.
            if (dialogRef?.get()?.isShowing == true) {
                notifiedEpoch = foregroundEpoch; noticeShownInProcess = true; return
            }
            val message = if (days == 1L)
                "Sua licença STARK TV vence em 1 dia. Renove sua aplicação para continuar utilizando normalmente."
            else "Sua licença STARK TV vence em $days dias. Renove sua aplicação para continuar utilizando normalmente."
            val dialog = AlertDialog.Builder(activity).setTitle("Lembrete de renovação")
                .setMessage(message).setPositiveButton("Continuar assistindo", null)
                .setCancelable(false).create()
            notifiedEpoch = foregroundEpoch; noticeShownInProcess = true
            dialogRef = WeakReference(dialog); dialog.show(); return
        }
        if (dialogRef?.get()?.isShowing == true) {
            notifiedEpoch = foregroundEpoch; noticeShownInProcess = true; return
        }
        // Same ceiling rounding as the banner; 0 days gives the trial-ended message.
        val days = (remainingSeconds(c) + 86_399L) / 86_400L
        val message = when { days == 1L -> "1 dia restante"; days > 1L -> "$days dias restantes"; else -> "Teste grátis encerrado" }
        val dialog = AlertDialog.Builder(activity).setTitle("Período de avaliação")
            .setMessage(message).setPositiveButton("Continuar assistindo", null)
            .setCancelable(false).create()
        notifiedEpoch = foregroundEpoch; noticeShownInProcess = true
        dialogRef = WeakReference(dialog); dialog.show()
    }

    /**
     * Replaces characters outside printable ASCII with '_', keeps at most 80, and falls back to
     * "Android" when blank.
     */
    private fun model(): String = (Build.MODEL ?: "Android")
        .map { if (it.code < 32 || it.code > 126) '_' else it }.joinToString("")
        .take(80).ifBlank { "Android" }

    /**
     * Television mode wins over screen size; otherwise a smallest width of 600 dp or more counts
     * as a tablet.
     */
    private fun deviceType(c: Context): String {
        val mode = c.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return when {
            mode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION -> "android_tv"
            c.resources.configuration.smallestScreenWidthDp >= 600 -> "android_tablet"
            else -> "android_phone"
        }
    }

    // JSON string literal with ASCII-only output; other characters become \uXXXX escapes.
    private fun quote(value: String): String = buildString {
        append('"')
        // Kotlin Chars are UTF-16 units, so a character outside the BMP becomes two escapes; the
        // ASCII-only output matches register, which signs the body as US-ASCII and sends it as
        // UTF-8, giving the same bytes.
        value.forEach { ch ->
            when (ch) {
                '\\' -> append("\\\\"); '"' -> append("\\\"")
                '\b' -> append("\\b"); '\u000C' -> append("\\f")
                '\n' -> append("\\n"); '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> if (ch.code in 32..126) append(ch)
                else append("\\u").append(ch.code.toString(16).padStart(4, '0'))
            }
        }
        append('"')
    }

    /**
     * Returns the signing key pair and installation id, preferring a complete keystore entry under
     * ALIAS, otherwise a key derived from ANDROID_ID, otherwise a new random keystore key.
     */
    private fun identity(c: Context): Pair<KeyPair, String> {
        val prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val privateKey = ks.getKey(ALIAS, null) as? PrivateKey
        val certificate = ks.getCertificate(ALIAS)
        var deterministicIdentity = true
        val keyPair = if (privateKey != null && certificate != null) {
            KeyPair(certificate.publicKey, privateKey)
        } else {
            // A half-present entry, such as a key without a certificate, is removed so
            // randomKeyPair can recreate the alias cleanly.
            if (ks.containsAlias(ALIAS)) {
                ks.deleteEntry(ALIAS)
            }
            try {
                deterministicKeyPair(c)
            } catch (error: Throwable) {
                Log.w(TAG, "ID deterministico indisponivel, a usar chave aleatoria: " +
                    error.javaClass.simpleName)
                deterministicIdentity = false
                randomKeyPair()
            }
        }
        var installationId = prefs.getString("installation_id", null)
        // A key not found in the keystore forces the id to be recomputed; derived keys are not
        // stored in the keystore, so this runs on each call in the derived case and yields the
        // same deterministic id again.
        if (installationId == null || privateKey == null || certificate == null) {
            // The id is derived only when the key was derived, so a random key is never paired
            // with an ANDROID_ID-derived id.
            installationId = if (deterministicIdentity) {
                try {
                    deterministicInstallationId(c)
                } catch (error: Throwable) {
                    Log.w(TAG, "ID de instalacao deterministico indisponivel: " +
                        error.javaClass.simpleName)
                    randomInstallationId()
                }
            } else {
                randomInstallationId()
            }
            check(prefs.edit().putString("installation_id", installationId).commit())
        }
        return keyPair to requireNotNull(installationId)
    }

    /**
     * Same key lookup as identity, but without writes or the random fallback; any failure returns
     * null.
     */
    internal fun signingKeyPair(c: Context): KeyPair? = try {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val privateKey = ks.getKey(ALIAS, null) as? PrivateKey
        val certificate = ks.getCertificate(ALIAS)
        if (privateKey != null && certificate != null) KeyPair(certificate.publicKey, privateKey)
        else deterministicKeyPair(c)
    } catch (_: Throwable) { null }

    @SuppressLint("WrongConstant")
    private fun randomKeyPair(): KeyPair {
        // The key is generated inside AndroidKeyStore under ALIAS, so later identity calls find
        // and reuse it.
        val generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore"
        )
        generator.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256).build()
        )
        return generator.generateKeyPair()
    }

    /**
     * 24 random bytes encode to 32 URL-safe Base64 characters without padding.
     */
    private fun randomInstallationId(): String {
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private fun androidId(c: Context): String {
        val id = Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID)
            ?.lowercase(Locale.ROOT)
            ?: throw IllegalStateException("ANDROID_ID_UNAVAILABLE")
        // After lowercasing, ANDROID_ID must be exactly 16 hex digits, otherwise an
        // IllegalStateException is thrown.
        check(id.matches(Regex("[a-f0-9]{16}"))) { "ANDROID_ID_INVALID" }
        return id
    }

    // P-256 key pair derived from SHA-256(domain + ANDROID_ID), so it is stable across reinstalls.
    private fun deterministicKeyPair(c: Context): KeyPair {
        val params = p256Params()
        val digest = MessageDigest.getInstance("SHA-256").digest(
            DEVICE_KEY_DOMAIN.toByteArray(StandardCharsets.US_ASCII) +
                androidId(c).toByteArray(StandardCharsets.US_ASCII)
        )
        // Reducing modulo n − 1 and adding 1 keeps the secret in 1..n−1, so it is never zero and
        // ecMultiply never returns infinity for it.
        val phoneSecret = BigInteger(1, digest)
            .mod(params.order.subtract(BigInteger.ONE)).add(BigInteger.ONE)
        val phonePublic = ecMultiply(params, phoneSecret)
        // The hand-built DER encoding is tried first; if the provider rejects it, the key is
        // rebuilt from explicit curve parameters.
        return try {
            derKeyPair(phoneSecret, phonePublic)
        } catch (error: Throwable) {
            Log.w(TAG, "Chave DER indisponivel, a tentar parametros explicitos: " +
                error.javaClass.simpleName)
            val factory = KeyFactory.getInstance("EC")
            KeyPair(
                factory.generatePublic(ECPublicKeySpec(phonePublic, params)),
                factory.generatePrivate(ECPrivateKeySpec(phoneSecret, params))
            )
        }
    }

    /**
     * Curve parameters for the named curve used in randomKeyPair, built as an explicit spec for
     * ecMultiply and the fallback key specs.
     */
    private fun p256Params(): ECParameterSpec {
        val p = BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16)
        val a = BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", 16)
        val b = BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16)
        val gx = BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16)
        val gy = BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16)
        val n = BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16)
        return ECParameterSpec(EllipticCurve(ECFieldFp(p), a, b), ECPoint(gx, gy), n, 1)
    }

    private val OID_EC_PUBLIC_KEY = byteArrayOf(
        0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(), 0x3D, 0x02, 0x01
    )
    private val OID_SECP256R1 = byteArrayOf(
        0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(), 0x3D, 0x03, 0x01, 0x07
    )

    /**
     * DER length: short form below 128, otherwise 0x80 ORed with the byte count, followed by the
     * big-endian bytes; for example 200 becomes 0x81 0xC8 and 300 becomes 0x82 0x01 0x2C.
     */
    private fun derLen(length: Int): ByteArray {
        if (length < 128) return byteArrayOf(length.toByte())
        val bytes = mutableListOf<Byte>()
        var value = length
        while (value > 0) { bytes.add(0, (value and 0xFF).toByte()); value = value shr 8 }
        return byteArrayOf((0x80 or bytes.size).toByte()) + bytes.toByteArray()
    }

    /**
     * Only single-byte tags are supported, which covers every tag used in derKeyPair.
     */
    private fun derTlv(tag: Int, content: ByteArray): ByteArray {
        val length = derLen(content.size)
        return byteArrayOf(tag.toByte()) + length + content
    }

    private fun concatBytes(vararg chunks: ByteArray): ByteArray {
        val output = ByteArray(chunks.sumOf { it.size })
        var at = 0
        chunks.forEach { chunk -> chunk.copyInto(output, at); at += chunk.size }
        return output
    }

    /**
     * Left-pads a non-negative value to 32 bytes; BigInteger.toByteArray adds a leading 0x00 sign
     * byte when the top bit is set, giving 33 bytes, which is dropped here; larger values fail the
     * check.
     */
    private fun toFixed32(value: BigInteger): ByteArray {
        val magnitude = value.toByteArray()
        val output = ByteArray(32)
        if (magnitude.size == 33 && magnitude[0].toInt() == 0) {
            magnitude.copyInto(output, 0, 1)
        } else {
            check(magnitude.size <= 32) { "EC_SCALAR_TOO_LARGE" }
            magnitude.copyInto(output, 32 - magnitude.size)
        }
        return output
    }

    // Builds X.509 SubjectPublicKeyInfo and PKCS#8 (wrapping SEC1 ECPrivateKey) encodings by hand.
    private fun derKeyPair(phoneSecret: BigInteger, phonePublic: ECPoint): KeyPair {
        val phoneSecretBytes = toFixed32(phoneSecret)
        val x = toFixed32(phonePublic.affineX)
        val y = toFixed32(phonePublic.affineY)
        // Uncompressed point: 0x04 followed by 32-byte X and Y, 65 bytes in total.
        val publicPoint = byteArrayOf(0x04) + x + y
        val algorithmId = derTlv(0x06, OID_EC_PUBLIC_KEY)
        val algorithmIdentifier = derTlv(
            0x30, algorithmId + derTlv(0x06, OID_SECP256R1)
        )
        // SubjectPublicKeyInfo: the algorithm sequence plus a BIT STRING whose first byte 0x00
        // means no unused bits.
        val x509 = derTlv(
            0x30, algorithmIdentifier + derTlv(0x03, byteArrayOf(0x00) + publicPoint)
        )
        // SEC1 ECPrivateKey: version 1, the 32-byte secret, the curve in tag [0] and the public
        // key in tag [1].
        val ecPrivateKey = derTlv(0x30,
            derTlv(0x02, byteArrayOf(0x01)) +
                derTlv(0x04, phoneSecretBytes) +
                derTlv(0xA0, derTlv(0x06, OID_SECP256R1)) +
                derTlv(0xA1, derTlv(0x03, byteArrayOf(0x00) + publicPoint)))
        // PKCS#8 PrivateKeyInfo: version 0, the same algorithm identifier, and the SEC1 structure
        // inside an OCTET STRING.
        val pkcs8 = derTlv(0x30,
            derTlv(0x02, byteArrayOf(0x00)) +
                algorithmIdentifier +
                derTlv(0x04, ecPrivateKey))
        val factory = KeyFactory.getInstance("EC")
        return KeyPair(
            factory.generatePublic(X509EncodedKeySpec(x509)),
            factory.generatePrivate(PKCS8EncodedKeySpec(pkcs8))
        )
    }

    /**
     * Uses a different domain string from deterministicKeyPair over the same ANDROID_ID, so the id
     * and the key secret come from different digests; the first 24 digest bytes give 32 Base64
     * characters.
     */
    private fun deterministicInstallationId(c: Context): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(
            INSTALLATION_ID_DOMAIN.toByteArray(StandardCharsets.US_ASCII) +
                androidId(c).toByteArray(StandardCharsets.US_ASCII)
        )
        return Base64.encodeToString(
            digest.copyOf(24), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        )
    }

    // Double-and-add scalar multiplication of the curve generator.
    private fun ecMultiply(params: ECParameterSpec, scalarValue: BigInteger): ECPoint {
        val p = (params.curve.field as ECFieldFp).p
        val a = params.curve.a
        var scalar = scalarValue
        var addend = params.generator
        var result: ECPoint? = null
        // Scans scalar bits from least to most significant, adding the current power-of-two
        // multiple of the generator when a bit is set and then doubling it.
        while (scalar.signum() > 0) {
            if (scalar.testBit(0)) result = ecAdd(result, addend, p, a)
            addend = ecAdd(addend, addend, p, a)
            scalar = scalar.shiftRight(1)
        }
        // Only a zero scalar leaves result null here.
        return result ?: throw IllegalStateException("EC_POINT_INFINITY")
    }

    private fun ecAdd(
        leftInput: ECPoint?,
        right: ECPoint,
        p: BigInteger,
        a: BigInteger
    ): ECPoint {
        // A null left operand stands for the point at infinity, the identity for addition.
        val left = leftInput ?: return right
        val x1 = left.affineX
        val y1 = left.affineY
        val x2 = right.affineX
        val y2 = right.affineY
        // P + (−P), including doubling a point with y = 0, would be infinity, which ECPoint cannot
        // hold, so it throws.
        if (x1 == x2 && y1.add(y2).mod(p) == BigInteger.ZERO)
            throw IllegalStateException("EC_POINT_INFINITY")
        // ECPoint equality compares coordinates: equal points use the tangent slope (3x² + a) /
        // 2y, different points use the chord slope (y2 − y1) / (x2 − x1), all modulo p.
        val slope = if (left == right) {
            BigInteger.valueOf(3).multiply(x1).multiply(x1).add(a)
                .multiply(y1.multiply(BigInteger.TWO).modInverse(p)).mod(p)
        } else {
            y2.subtract(y1).multiply(
                x2.subtract(x1).mod(p).modInverse(p)
            ).mod(p)
        }
        val x3 = slope.multiply(slope).subtract(x1).subtract(x2).mod(p)
        val y3 = slope.multiply(x1.subtract(x3)).subtract(y1).mod(p)
        return ECPoint(x3, y3)
    }

    /**
     * Validates a server response and stores it; any failed check or missing JSON field throws
     * before anything is written.
     */
    internal fun acceptServerStatus(c: Context, status: JSONObject) {
        check(status.has("device_id") && status.has("trial_status") &&
            status.has("trial_expires_at") && status.has("server_time") &&
            status.has("activation_status") && status.has("license_status"))
        val deviceId = status.getString("device_id")
        check(deviceId.matches(Regex("STARK-[A-F0-9]{24}|[A-HJ-NP-Z2-9]{6}")))
        val licenseStatus = status.getString("license_status")
        check(licenseStatus in setOf(
            "BLOCKED", "EXPIRED", "TRIAL_ACTIVE", "TRIAL_EXPIRED", "ANNUAL_ACTIVE",
            "PERMANENT_ACTIVE", "NOT_REGISTERED", "REVOKED"
        ))
        val activationStatus = status.getString("activation_status")
        val trialStatus = status.getString("trial_status")
        check(activationStatus in setOf("ACTIVE", "PENDING"))
        check(trialStatus in setOf("HIDDEN", "TRIAL_ACTIVE", "TRIAL_EXPIRED"))
        // Denied or expired license states must come with PENDING activation and an expired trial,
        // and paid states with ACTIVE and a hidden trial; other combinations are rejected.
        if (licenseStatus in setOf("BLOCKED", "REVOKED", "NOT_REGISTERED", "EXPIRED", "TRIAL_EXPIRED")) {
            check(activationStatus == "PENDING" && trialStatus == "TRIAL_EXPIRED")
        }
        if (licenseStatus in setOf("ANNUAL_ACTIVE", "PERMANENT_ACTIVE")) {
            check(activationStatus == "ACTIVE" && trialStatus == "HIDDEN")
        }
        val serverTime = status.getLong("server_time")
        val trialExpires = status.getLong("trial_expires_at")
        check(serverTime > 0L && trialExpires >= 0L)
        val preferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existingId = preferences.getString("device_id", null)
        val recoveredFromId = status.optString("recovered_from", "")
        val previousLicenseStatus = preferences.getString("license_status", null)
        // An id change counts as a server recovery only when the old id is named in
        // recovered_from, the old status was NOT_REGISTERED, and the new status is active.
        val serverRecoveredId = existingId != null && existingId != deviceId &&
            existingId == recoveredFromId && previousLicenseStatus == "NOT_REGISTERED" &&
            licenseStatus in setOf("PERMANENT_ACTIVE", "ANNUAL_ACTIVE", "TRIAL_ACTIVE")
        // A different id replaces a stored one only when it is a recovery or the stored status was
        // not a denial state.
        check(existingId == null || existingId == deviceId || serverRecoveredId ||
            previousLicenseStatus !in setOf("BLOCKED", "REVOKED", "NOT_REGISTERED",
                "EXPIRED", "TRIAL_EXPIRED"))
        val saved = preferences.edit()
            .putString("device_id", deviceId)
            .putString("trial_status", trialStatus)
            .putString("activation_status", activationStatus)
            .putString("license_status", licenseStatus)
            .putBoolean("license_expiry_known", !status.isNull("license_expires_at"))
            .putLong("license_expires_at", status.optLong("license_expires_at", 0L))
            .putLong("trial_expires_at", trialExpires)
            .putLong("server_time", serverTime)
            .putLong("wall_at_save", System.currentTimeMillis())
            .putLong("uptime_at_save", SystemClock.elapsedRealtime())
            .commit()
        check(saved)
    }

    /**
     * Returns true only if a fresh registration moved the stored id from the current one back to
     * expectedOriginal; it calls register directly, so it does network I/O on the caller's thread
     * and must not run on the main thread.
     */
    internal fun confirmServerRecoveredId(
        c: Context,
        expectedOriginal: String
    ): Boolean {
        if (!expectedOriginal.matches(
                Regex("STARK-[A-F0-9]{24}|[A-HJ-NP-Z2-9]{6}")
            )) return false
        val preferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val visibleId = preferences.getString("device_id", null) ?: return false
        // The check applies only when a different, well-formed id is stored with status
        // NOT_REGISTERED; otherwise no request is made.
        if (!visibleId.matches(Regex("STARK-[A-F0-9]{24}|[A-HJ-NP-Z2-9]{6}")) ||
            visibleId == expectedOriginal ||
            preferences.getString("license_status", null) != "NOT_REGISTERED") return false
        return try {
            val status = register(c)
            // The stored id is read again, since acceptServerStatus inside register wrote the new
            // values.
            status.optString("device_id") == expectedOriginal &&
                status.optString("recovered_from") == visibleId &&
                status.optString("license_status") in setOf(
                    "PERMANENT_ACTIVE", "ANNUAL_ACTIVE", "TRIAL_ACTIVE"
                ) &&
                preferences.getString("device_id", null) == expectedOriginal
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Builds a signed JSON registration request, posts it, then validates and stores the reply;
     * stage records the last step reached and is reported by RegistrationFailure.
     */
    private fun register(c: Context): JSONObject {
        var stage = "IDENTITY"
        var httpStatus = 0
        try {
        val (pair, installationId) = identity(c)
        stage = "BUILD_REQUEST"
        val publicKey = Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP)
        val publicPem =
            "-----BEGIN PUBLIC KEY-----\n" +
            publicKey.chunked(64).joinToString("\n") +
            "\n-----END PUBLIC KEY-----\n"
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val timestamp = System.currentTimeMillis() / 1000L
        val androidId = Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID)
            ?.lowercase(Locale.ROOT)
            ?: throw IllegalStateException("ANDROID_ID_UNAVAILABLE")
        check(androidId.matches(Regex("[a-f0-9]{16}"))) { "ANDROID_ID_INVALID" }
        // The JSON is written by hand with a fixed key order, so the signed bytes are exactly the
        // body sent before the signature field is added.
        val unsignedBody = "{" +
            "\"android_id\":${quote(androidId)}," +
            "\"app_version\":${quote("0.27.295")}," +
            "\"device_type\":${quote(deviceType(c))}," +
            "\"installation_id\":${quote(installationId)}," +
            "\"model\":${quote(model())}," +
            "\"nonce\":${quote(nonce)}," +
            "\"public_key\":${quote(publicPem)}," +
            "\"timestamp\":$timestamp," +
            "\"v\":2" +
            "}"
        stage = "SIGN_REQUEST"
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(pair.private)
        // The signature covers a fixed prefix line plus the unsigned body, encoded as US-ASCII,
        // which quote guarantees.
        signer.update(("STARK-TV-REGISTER-V6\n$unsignedBody").toByteArray(Charsets.US_ASCII))
        val signature = Base64.encodeToString(signer.sign(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // Drops the closing brace, appends the signature field, and closes the object again.
        val body = unsignedBody.dropLast(1) + ",\"signature\":${quote(signature)}}"
        // The config URL from StarkControlPlane, with its config path removed, is the base for the
        // register path.
        val base = StarkControlPlane.url("https://203.0.113.10:18443/v1/config.json").removeSuffix("/v1/config.json")
        stage = "OPEN_CONNECTION"
        val connection = URL("$base/v5/device/register").openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // With redirects off, any non-200 reply, including a redirect, fails the check below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 6000
        connection.readTimeout = 8000
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        StarkUpdateTls.configure(connection)
        try {
            stage = "SEND_REQUEST"
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            stage = "HTTP_RESPONSE"
            val code = connection.responseCode
            httpStatus = code
            check(code == 200)
            stage = "READ_RESPONSE"
            // contentLengthLong is −1 when unknown, which passes; the text is cut to 8,193
            // characters, so anything longer than 8,192 fails the next check.
            check(connection.contentLengthLong <= 8192L)
            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }.take(8193)
            check(text.length <= 8192)
            val status = JSONObject(text)
            stage = "SAVE_RESPONSE"
            acceptServerStatus(c, status)
            // The hint is saved only after acceptServerStatus returned without throwing.
            StarkV54OriginalHint.saveFromVerifiedRegistration(c, status)
            return status
        } finally {
            // Runs on success and on every failure after the connection was opened.
            connection.disconnect()
        }
        } catch (failure: Exception) {
            // Every exception, including the checks, becomes a RegistrationFailure with the last
            // stage, the exception class name and any HTTP code seen; the original exception is
            // not kept.
            throw RegistrationFailure(stage, failure.javaClass.simpleName, httpStatus)
        }
    }

    /**
     * Carries no message or cause; refreshRegistration logs its three fields, and
     * confirmServerRecoveredId turns it into false.
     */
    private class RegistrationFailure(
        val stage: String,
        val failureType: String,
        val httpStatus: Int
    ) : RuntimeException()
}
