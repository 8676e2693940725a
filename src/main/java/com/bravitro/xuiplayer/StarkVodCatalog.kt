/*
 * Pairs a list of categories with a list of VOD items.
 */
package com.bravitro.xuiplayer

data class StarkVodCatalog(
    val categories: List<XCategory>,
    val items: List<XVod>
)
