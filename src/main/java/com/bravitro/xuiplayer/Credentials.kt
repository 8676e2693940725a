/*
 * One Xtream login: user, password and the server (dns) it belongs to; "" means the active DnsConfig host.
 */
package com.bravitro.xuiplayer

data class Credentials(
    val username: String,
    val password: String,
    val dns: String = "",
)
