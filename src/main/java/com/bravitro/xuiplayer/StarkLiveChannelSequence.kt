/*
 * bind stores each channel's id and name in row order, replacing the previous list, and around
 * looks up a channel's neighbours in it. Both methods are synchronized on the object, so a bind
 * cannot swap the list in the middle of a lookup.
 */
package com.bravitro.xuiplayer

/**
 * Tracks the bound live-channel order so the channel immediately before
 * and after a given stream can be resolved.
 */
object StarkLiveChannelSequence {
    private var ordered: List<Pair<Int, String>> = emptyList()

    @Synchronized
    fun bind(rows: List<XChannel>) {
        ordered = rows.map { it.id to it.name }
    }

    /**
     * Result of [around]: `prev`/`next` are (id, name) for the channel
     * before/after [currentId] in the last-bound channel list, or null at
     * the list boundaries. Returns null overall when [currentId] is not
     * part of the last-bound list.
     */
    @Synchronized
    fun around(currentId: Int): Pair<Pair<Int, String>?, Pair<Int, String>?>? {
        // With duplicate ids, the first occurrence decides the neighbours.
        val index = ordered.indexOfFirst { it.first == currentId }
        if (index < 0) return null
        // getOrNull yields null at either end, so index 0 has no prev.
        return ordered.getOrNull(index - 1) to ordered.getOrNull(index + 1)
    }
}
