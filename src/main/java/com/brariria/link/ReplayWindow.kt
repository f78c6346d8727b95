/*
 * Remembers which sequence numbers were seen, one bit per number in a ring of size slots behind
 * the highest; negative or too-old numbers count as seen.
 */
package com.brariria.link

class ReplayWindow(private val size: Int = 4096) {
    private val bits = LongArray(size / 64)
    private var highest: Long = -1L

    init { require(size % 64 == 0) }

    fun seen(seq: Long): Boolean {
        if (seq < 0) return true
        if (seq > highest) return false
        if (highest - seq >= size) return true
        val i = (seq % size).toInt()
        return bits[i ushr 6] and (1L shl (i and 63)) != 0L
    }

    fun mark(seq: Long) {
        if (seq > highest) {
            // A jump of a full window wipes all bits; smaller jumps clear just the skipped slots
            // so stale bits aren't read as seen.
            if (seq - highest >= size) bits.fill(0L)
            else for (s in (highest + 1) until seq) clear(s)
            highest = seq
            clear(seq)
        }
        if (highest - seq >= size) return
        val i = (seq % size).toInt()
        bits[i ushr 6] = bits[i ushr 6] or (1L shl (i and 63))
    }

    private fun clear(seq: Long) {
        val i = (seq % size).toInt()
        bits[i ushr 6] = bits[i ushr 6] and (1L shl (i and 63)).inv()
    }
}
