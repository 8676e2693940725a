/*
 * Stand-in for androidx.media3's PlaybackException: a playback failure with its error code.
 */
package androidx.media3.common

class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    companion object {
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
    }
}
