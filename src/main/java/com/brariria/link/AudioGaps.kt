package com.brariria.link

import kotlin.math.max

/**
 * The receiver's way to know which blocks never came — a sequence of numbers has holes in it or it does not.
 *
 * [SLOTS] is the reassembly window: a block this many behind the newest arrival is presumed lost.
 * [SETTLE] blocks are held back near the head: what is newest may still be on its way.
 * [IN_TIME] is the asking window: only holes whose block still plays this far ahead — 16 blocks, 80 ms — are asked for.
 * [ASK_AGAIN] is how long to believe a question worked before asking it again.
 */
class AudioGaps {
    private val have = LongArray(SLOTS) { -1 }
    private val gens = IntArray(SLOTS)
    private val askedFor = LongArray(SLOTS) { -1 }
    private val askedAt = LongArray(SLOTS)
    private var any = false
    private var start = 0L
    private var gen = 0
    private var from = 0L
    private var top = 0L
    private var topPlayAt = 0L

    /** Note an arrived block; a later generation starts the count again from it. */
    fun add(block: Long, gen: Int, playAt: Long) {
        if (!any || laterGen(gen, this.gen)) {            // a new timeline: count again from here
            if (!any) start = block
            any = true; this.gen = gen; top = block; from = block; topPlayAt = playAt
        } else if (gen == this.gen) {                     // whatever the old one still sends is not part of it
            if (block < from) from = block
            if (block > top) { top = block; topPlayAt = playAt }
        }
        if (block < start) start = block
        val slot = (block % SLOTS).toInt()
        // A retransmit from an older generation must not overwrite the same number already held
        // from a newer one.
        if (have[slot] != block || !laterGen(gens[slot], gen)) { have[slot] = block; gens[slot] = gen }
    }

    /** Forget everything — the deck reset its timeline, so the old numbers will never come again. */
    fun clear() {
        have.fill(-1L)
        // askedAt is left as is: once askedFor is -1, waiting never matches.
        askedFor.fill(-1L)
        any = false
    }

    /** A question went out: the [mask]ed blocks from [first] are not to be asked again for a while. */
    fun asked(first: Long, mask: Long, hostNow: Long) {
        // Bit n of the mask stands for block first + n.
        for (n in 0 until 64) if (mask and (1L shl n) != 0L) {
            val slot = ((first + n) % SLOTS).toInt()
            askedFor[slot] = first + n
            askedAt[slot] = hostNow
        }
    }

    private fun waiting(block: Long, hostNow: Long): Boolean {
        val slot = (block % SLOTS).toInt()
        return askedFor[slot] == block && hostNow - askedAt[slot] < ASK_AGAIN
    }

    private fun held(block: Long): Boolean {
        val slot = (block % SLOTS).toInt()
        // a slot is only as good as its generation: the old timeline may still hold the very same number
        return have[slot] == block && (block < from || !laterGen(gen, gens[slot]))
    }

    /** The run of holes worth asking about right now, as (first, mask of what from it). null when nothing is worth asking for. */
    fun missing(hostNow: Long): Pair<Long, Long>? {
        if (!any) return null
        // The newest SETTLE blocks are never asked for, since they may still arrive.
        val last = top - SETTLE
        // the oldest block that still plays at least IN_TIME after hostNow, counted back from the newest one
        val inTime = top - (topPlayAt - hostNow - IN_TIME) / AUDIO_BLOCK_MICROS
        var b = max(start, max(inTime, top - SLOTS + 1))   // nothing older than the reassembly window
        var first = -1L
        var mask = 0L
        while (b <= last) {
            if (!held(b) && !waiting(b, hostNow)) {
                if (first < 0) first = b
                // The mask has 64 bits, so one answer covers at most 64 blocks from first. Later
                // holes wait for the next call.
                if (b - first >= 64) break
                mask = mask or (1L shl (b - first).toInt())
            }
            b++
        }
        return if (first < 0) null else first to mask
    }

    private companion object {
        const val SLOTS = 1024
        const val SETTLE = 3
        const val IN_TIME = 80_000L
        const val ASK_AGAIN = 100_000L
    }
}
