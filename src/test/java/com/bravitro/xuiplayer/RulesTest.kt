/*
 * Checks the app's rules under Robolectric without building app screens: the licence guard's
 * statuses and expiry, adult names and the PIN, and the recent-items list. It also covers resume
 * positions, live channel neighbours, signed rescue manifests, the playlist expiry range, and
 * phone or television layout detection. Most tests write the preferences they need directly and
 * then call the rule objects.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.util.Base64
import com.bravitro.xuiplayer.stubs.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = TestSupport.app
    /**
     * Clears the registration file and writes one state, with the same value for both expiry keys.
     * A null status removes the key, because SharedPreferences treats putString with null as a
     * remove.
     */
    private fun licence(status: String?, serverTime: Long = 0L, expires: Long = 0L) {
        app.getSharedPreferences("stark_device_registration_v5", 0).edit().clear()
            .putString("license_status", status).putLong("server_time", serverTime).putLong("trial_expires_at", expires)
            .putLong("license_expires_at", expires).putLong("wall_at_save", System.currentTimeMillis())
            .putLong("uptime_at_save", android.os.SystemClock.elapsedRealtime()).commit()
    }

    @Test fun licenceGuardBlocksEveryDeniedExpiredOrUnknownStatus() {
        // status.toString() names the failing status in the assertion message, giving "null" for a
        // missing one.
        for (status in listOf("BLOCKED", "REVOKED", "NOT_REGISTERED", "EXPIRED", "TRIAL_EXPIRED", "SOMETHING", null)) {
            licence(status, 1_000L, 999_999L)
            assertTrue(status.toString(), StarkLicenseGuard.isBlocked(app))
        }
        // An expiry 3 600 after the server time passes; an expiry equal to the server time is
        // blocked.
        licence("TRIAL_ACTIVE", 1_000L, 1_000L + 3_600L)
        assertFalse(StarkLicenseGuard.isBlocked(app))
        licence("TRIAL_ACTIVE", 1_000L, 1_000L)
        assertTrue(StarkLicenseGuard.isBlocked(app))
        // With both times at 0, an annual licence is blocked and a permanent one is not.
        licence("ANNUAL_ACTIVE")
        assertTrue(StarkLicenseGuard.isBlocked(app))
        licence("PERMANENT_ACTIVE")
        assertFalse(StarkLicenseGuard.isBlocked(app))
    }

    @Test fun adultContentNamesAndPin() {
        assertTrue(StarkAdultContent.isAdultCategoryName("Filmes Eróticos"))
        assertTrue(StarkAdultContent.isAdultCategoryName("Sex Education"))
        // Essex must not match, even though its letters include "sex".
        assertFalse(StarkAdultContent.isAdultCategoryName("Essex"))
        // The __all__ category is not adult, even when it is named XXX.
        assertFalse(StarkAdultContent.isAdultCategory(XCategory("__all__", "XXX")))
        assertTrue(StarkAdultContent.verifyPin(app, StarkAdultContent.DEFAULT_PIN))
        // A PIN containing a letter is refused; 4321 then replaces the default.
        assertFalse(StarkAdultContent.setPin(app, "12a4"))
        assertTrue(StarkAdultContent.setPin(app, "4321"))
        assertTrue(StarkAdultContent.verifyPin(app, "4321"))
        assertFalse(StarkAdultContent.verifyPin(app, StarkAdultContent.DEFAULT_PIN))
        // Closing the PIN dialog with the back key reports the change as not done.
        var changed: Boolean? = null
        StarkAdultContent.showChangePinDialog(Robolectric.buildActivity(Activity::class.java).setup().get()) { changed = it }
        // Cancelling stands in for the back key; the single idle afterwards lets the callback run
        // before the check.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        Screen.idleUntil(0) { true }
        assertEquals(false, changed)
    }

    @Test fun recentItemsKeepTheNewestTwentyOnceEach() {
        AppSession.save(app, Credentials("demo", "x", "http://panel.example"))
        (1..25).forEach { StarkRecentItems.record(app, "movies", it) }
        // Recording 1 to 25 leaves 25 down to 6. Recording 10 again moves it to the front without
        // a copy and keeps 20 entries, so the list starts 10, 25, 24.
        StarkRecentItems.record(app, "movies", 10)
        val ids = StarkRecentItems.list(app, "movies").map { it.id }
        assertEquals(20, ids.size)
        assertEquals(listOf(10, 25, 24), ids.take(3))
        assertEquals(1, ids.count { it == 10 })
        assertTrue(StarkRecentItems.list(app, "series").isEmpty())
    }

    @Test fun resumePositionsClampExpireAndRefuseLive() {
        // A 700 000 ms position over a 600 000 ms duration is accepted but stored clamped to the
        // duration, and a position at the very end is not resumable.
        assertTrue(StarkResumePosition.save(app, "u", "movie", 42, 700_000L, 600_000L))
        val saved = StarkResumePosition.load(app, "u", "movie", 42)!!
        assertEquals(600_000L, saved.positionMs)
        assertFalse(StarkResumePosition.isResumable(saved))
        // A duration of 0 still allows resuming at 30 000 ms.
        assertTrue(StarkResumePosition.isResumable(StarkResumePosition.Saved(30_000L, 0L)))
        assertFalse(StarkResumePosition.save(app, "u", "live", 42, 5_000L, 0L))
        // Saving position 0 succeeds but leaves nothing to load.
        assertTrue(StarkResumePosition.save(app, "u", "movie", 42, 0L, 600_000L))
        assertNull(StarkResumePosition.load(app, "u", "movie", 42))
        assertEquals("1:05", StarkResumePosition.formatMmSs(65_000L))
    }

    @Test fun liveSequenceNeighboursStopAtTheEnds() {
        StarkLiveChannelSequence.bind(listOf(XChannel(1, "A", "c", ""), XChannel(2, "B", "c", ""), XChannel(3, "C", "c", "")))
        // The first channel has no previous, the last has no next, and an id that was never bound
        // gives null.
        assertEquals(Pair(null, 2 to "B"), StarkLiveChannelSequence.around(1))
        assertEquals(Pair(2 to "B", null), StarkLiveChannelSequence.around(3))
        assertNull(StarkLiveChannelSequence.around(9))
    }

    @Test fun rescueManifestNeedsTheEmbeddedKeysSignature() {
        val claims = JSONObject().put("schema", 2).put("revision", 3).put("environment", "production")
            .put("app_use_enabled", true).put("primary_dns", "https://a.example").put("backup_dns", JSONObject.NULL)
            .put("control_url", JSONObject.NULL).toString().toByteArray()
        // The key pair is made here, so its signature cannot match the key embedded in the app:
        // the envelope is refused, with or without an extra field.
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(pair.private); update(claims) }.sign()
        val envelope = JSONObject().put("schema", 2).put("algorithm", "ES256")
            .put("payload_b64", Base64.encodeToString(claims, Base64.NO_WRAP))
            .put("signature_b64", Base64.encodeToString(signature, Base64.NO_WRAP))
        assertNull(StarkRescueVerifier.verify(envelope.toString()))
        assertNull(StarkRescueVerifier.verify(envelope.put("extra", 1).toString()))
        assertNull(StarkRescueMonitor.validCachedRescue(app))
    }

    @Test fun playlistExpiryIgnoresValuesOutOfRange() {
        // Both 0 and the same instant in milliseconds are ignored; only the value in seconds is
        // returned.
        val prefs = app.getSharedPreferences("stark_playlist_expiry_v1", 0)
        prefs.edit().putLong("exp_date", 0L).commit()
        assertNull(StarkPlaylistExpiry.cachedExpiry(app))
        prefs.edit().putLong("exp_date", 1_893_456_000_000L).commit()
        assertNull(StarkPlaylistExpiry.cachedExpiry(app))
        prefs.edit().putLong("exp_date", 1_893_456_000L).commit()
        assertEquals(1_893_456_000L, StarkPlaylistExpiry.cachedExpiry(app))
    }

    @Test @Config(qualifiers = "w360dp-h640dp-port")
    fun responsiveLayoutTreatsAPortraitPhoneAsPhone() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(StarkMobileResponsive.isPortraitPhone(activity))
        assertFalse(StarkMobileResponsive.isLandscapePhone(activity))
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun televisionIsNeverAPhoneAndKeepsLandscape() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The television mode is set on the UiModeManager shadow after the activity exists and
        // before the rule objects read it.
        org.robolectric.Shadows.shadowOf(activity.getSystemService(android.app.UiModeManager::class.java))
            .setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION)
        assertFalse(StarkMobileResponsive.isPhone(activity))
        assertFalse(StarkBranding.applyClassicOrientationLock(activity))
        // The assertion reads the requested orientation after the lock call has returned false.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    }

    @Test fun immersiveAppLaysOutIntoTheCutout() {
        // Even a plain Activity is expected to lay out into the short-edge cutout.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            activity.window.attributes.layoutInDisplayCutoutMode)
    }
}
