/*
 * Builds shared OkHttp clients whose DNS lookups go through DNS-over-HTTPS, first Cloudflare and
 * then Google, falling back to the system resolver. The base client does not follow redirects. The
 * stream client is derived from it, so it shares its DNS and connect timeout, but it follows
 * redirects and allows longer reads. evacuatePools empties both connection pools.
 */
package com.bravitro.xuiplayer

import java.net.InetAddress
import java.util.concurrent.TimeUnit

import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object StarkDoh {
    /**
     * Bootstrap IPs let the DoH host itself be reached without the system resolver; each resolver
     * gets its own plain OkHttpClient.
     */
    private fun doh(url: String, vararg bootstrap: String): DnsOverHttps =
        DnsOverHttps.Builder().client(OkHttpClient()).url(url.toHttpUrl())
            .bootstrapDnsHosts(bootstrap.map(InetAddress::getByName)).build()

    private val cloudflare by lazy { doh("https://cloudflare-dns.com/dns-query", "1.1.1.1", "1.0.0.1") }
    private val google by lazy { doh("https://dns.google/dns-query", "8.8.8.8", "8.8.4.4") }

    // Tries the DoH resolvers in order, then falls back to the system resolver.
    private val dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            for (resolver in listOf(cloudflare, google)) {
                try {
                    val found = resolver.lookup(hostname)
                    // An empty answer or any exception moves on to the next resolver instead of
                    // returning nothing.
                    if (found.isNotEmpty()) return found
                } catch (ignored: Exception) {
                }
            }
            return Dns.SYSTEM.lookup(hostname)
        }
    }

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder().dns(dns).connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(18, TimeUnit.SECONDS).followRedirects(false)
            .followSslRedirects(false).build()
    }

    /** Stream client: follows redirects and uses a longer read timeout. */
    val streamClient: OkHttpClient by lazy {
        client.newBuilder()
            .followRedirects(true)
            .followSslRedirects(true)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun evacuatePools() {
        // runCatching keeps a failure in one eviction from skipping the other; touching either
        // client here triggers its lazy creation.
        runCatching { client.connectionPool.evictAll() }
        runCatching { streamClient.connectionPool.evictAll() }
    }
}
