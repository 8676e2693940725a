/*
 * Live channel entry: numeric id, name, category id and icon string.
 */
package com.bravitro.xuiplayer

data class XChannel(
    val id: Int,
    val name: String,
    val categoryId: String,
    val icon: String,
)
