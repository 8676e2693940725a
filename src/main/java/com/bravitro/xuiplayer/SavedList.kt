/*
 * Holds one saved list's name, credentials, dns value and managed flag.
 */
package com.bravitro.xuiplayer

data class SavedList(
    val id: String,
    val name: String,
    val username: String,
    val password: String,
    val dns: String = "",
    val managed: Boolean = false,
)
