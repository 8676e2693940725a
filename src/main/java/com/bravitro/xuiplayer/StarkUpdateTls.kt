/*
 * Pins TLS for one update endpoint to a single CA certificate. configure installs a lazily built
 * socket factory only on connections to UPDATES_IP and UPDATES_PORT and leaves all other
 * connections unchanged. The factory's trust manager looks for a certificate in the server's chain
 * whose SHA-256 digest matches CA_SHA256 and checks that it is currently valid, a CA and
 * self-signed. It then has the platform's default validator check the whole chain against that
 * certificate as the only trust anchor.
 */
package com.bravitro.xuiplayer

import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object StarkUpdateTls {
    private const val UPDATES_IP = "203.0.113.10"
    private const val UPDATES_PORT = 18443
    private const val CA_SHA256 = "56434a3d5357c558ab6ed4e38ae97f320adacf25d739bc507837d1347aa8853d"

    /**
     * Built on first use; Kotlin's default lazy initialisation is synchronized, so concurrent
     * first calls build it once.
     */
    private val trustedFactory: SSLSocketFactory by lazy {
        val manager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                throw CertificateException("Client certificates are not accepted")
            }

            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                if (chain.isNullOrEmpty() || authType.isNullOrBlank()) {
                    throw CertificateException("Missing TLS server certificate")
                }
                // The pinned CA must appear in the chain the server sends; a valid leaf alone
                // fails here.
                val anchor = chain.firstOrNull { sha256(it).equals(CA_SHA256, ignoreCase = true) }
                    ?: throw CertificateException("STARK update CA not present or not pinned")
                anchor.checkValidity()
                // basicConstraints is -1 for a non-CA certificate.
                if (anchor.basicConstraints < 0) throw CertificateException("Pinned certificate is not a CA")
                // Throws unless the certificate is signed by its own key, which requires it to be
                // self-signed.
                anchor.verify(anchor.publicKey)

                val anchorStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                    // load(null, null) initialises an empty store; setCertificateEntry needs this
                    // first.
                    load(null, null)
                    setCertificateEntry("stark-updates-ca", anchor)
                }
                val validatorFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                validatorFactory.init(anchorStore)
                val validator = validatorFactory.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
                    ?: throw CertificateException("No X509 validator available")
                // Validates the chain with the pinned CA as the only trust anchor.
                validator.checkServerTrusted(chain, authType)
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(manager), SecureRandom())
        }.socketFactory
    }

    fun configure(connection: HttpsURLConnection) {
        // URL.port is -1 when the URL omits a port, so only URLs with this explicit port match.
        if (connection.url.host == UPDATES_IP && connection.url.port == UPDATES_PORT) {
            connection.sslSocketFactory = trustedFactory
        }
    }

    /**
     * Lowercase hex of the DER encoding; the comparison against CA_SHA256 ignores case.
     */
    internal fun sha256(certificate: X509Certificate): String =
        MessageDigest.getInstance("SHA-256")
            .digest(certificate.encoded)
            .joinToString("") { "%02x".format(it) }
}
