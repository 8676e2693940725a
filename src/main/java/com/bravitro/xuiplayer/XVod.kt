/*
 * Holds one immutable record; data class equality compares all seven fields.
 */
package com.bravitro.xuiplayer

data class XVod(
    val id: Int,
    val name: String,
    val categoryId: String,
    val poster: String,
    val added: Long,
    val extension: String,
    val isSeries: Boolean 
)
