/*
 * Pairs a list of live categories with a list of live channels in one value.
 */
package com.bravitro.xuiplayer

data class StarkLiveCatalog(
    val categories: List<XCategory>,
    val channels: List<XChannel>,
)
