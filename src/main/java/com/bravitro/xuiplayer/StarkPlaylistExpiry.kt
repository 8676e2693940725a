/*
 * authenticate clears lastAuthenticatedExpiry and then calls XtreamApi.authenticate. On success it
 * persists whatever that field then holds, writing 0 when it is null. cachedExpiry reads the value
 * back and returns it only inside a fixed plausible range of epoch seconds. Failures that take
 * under 5 s are retried up to three attempts in all, each after resetting the active DNS and
 * waiting 2.5 s. A slow failure or the third failure is rethrown to the caller.
 */
package com.bravitro.xuiplayer

import android.content.Context
import org.json.JSONException
import java.io.IOException

object StarkPlaylistExpiry {
    private const val PREFS = "stark_playlist_expiry_v1"
    private const val EXPIRE = "exp_date"

    /** The expire date captured during the last XtreamApi authentication. */
    @Volatile
    var lastAuthenticatedExpiry: Long? = null

    @Throws(IOException::class, JSONException::class)
    fun authenticate(context: Context, credentials: Credentials): Boolean {
        lastAuthenticatedExpiry = null
        var attempt = 0
        while (true) {
            attempt++
            val startedAt = System.currentTimeMillis()
            try {
                val authenticated = XtreamApi.authenticate(credentials)
                if (authenticated) {
                    // A missing expiry is stored as 0, which cachedExpiry later reports as null.
                    val expiry = lastAuthenticatedExpiry ?: 0L
                    // Persist the expiry date whenever authentication succeeds.
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putLong(EXPIRE, expiry).apply()
                }
                return authenticated
            } catch (exception: Exception) {
                // Only quick failures are retried (up to 3 attempts), after resetting the active DNS.
                val slowTimeout = System.currentTimeMillis() - startedAt >= 5_000L
                // Example: a failure after 1 s on attempt 1 triggers a retry, while a failure
                // after 6 s on any attempt is rethrown at once.
                if (attempt >= 3 || slowTimeout) throw exception
                DnsConfig.resetActive()
                try {
                    Thread.sleep(2_500L)
                } catch (_: InterruptedException) {
                    // An interrupted wait rethrows the original auth exception, not the
                    // interruption.
                    throw exception
                }
            }
        }
    }

    /**
     * A stored 0, or any value outside the range, gives null.
     */
    fun cachedExpiry(context: Context): Long? = context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getLong(EXPIRE, 0L)
        .takeIf { it in 1_577_836_800L..4_102_444_800L }
}
