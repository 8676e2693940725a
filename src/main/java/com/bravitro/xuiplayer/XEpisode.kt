/*
 * Episode entry: id, name, season label, number and stream extension.
 */
package com.bravitro.xuiplayer

data class XEpisode(
    val id: Int,
    val name: String,
    val season: String,
    val number: Int,
    val extension: String,
)
