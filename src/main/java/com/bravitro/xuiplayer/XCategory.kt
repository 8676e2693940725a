/*
 * Catalog category pairing a string id with its display name.
 */
package com.bravitro.xuiplayer

data class XCategory(
    val id: String,
    val name: String,
)
