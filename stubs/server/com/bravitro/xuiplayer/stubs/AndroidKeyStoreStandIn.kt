/*
 * Stand-in for the device's "AndroidKeyStore" (the hardware key store is a device feature that a
 * JVM lacks): an in-memory key store under that provider name, so the registration code can look
 * up its key there and fall back to its own key derivation as on a device without a stored key.
 */
package com.bravitro.xuiplayer.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory device key store stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Spi::class.java.name)
    }

    class Spi : KeyStoreSpi() {
        private class Entry(val key: Key?, val chain: Array<Certificate>?, val created: Date = Date())
        /**
         * Entries live only in this Spi, and every KeyStore.getInstance makes a new one, so keys
         * vanish between instances and runs. The device store keeps them, and it throws when asked
         * to store to a stream, which this stub ignores.
         */
        private val entries = LinkedHashMap<String, Entry>()

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.firstOrNull()
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            entries[alias] = Entry(key, chain)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("encoded keys")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            entries[alias] = Entry(null, arrayOf(cert))
        }
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in entries
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries[alias]?.key != null
        override fun engineIsCertificateEntry(alias: String): Boolean = entries[alias]?.let { it.key == null } ?: false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.chain?.firstOrNull() == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    companion object {
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
