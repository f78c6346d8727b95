package com.brariria.link

/**
 * Chunk receipt tracked as a bitmap, so a want can ask for any missing chunks
 * in its window, not just a prefix. Pure.
 */
class Incoming(val version: Int, val size: Int) {
    val data: ByteArray = ByteArray(size)
    /**
     * Chunks are 120 bytes each, the last one possibly shorter.
     */
    private val got = BooleanArray(chunkCount(size))
    var missing: Int = got.size
        private set

    /** Time the last want was sent; set by the caller. */
    var askedAt: Long = Long.MIN_VALUE / 2

    /** The last want we sent (for "was the whole window answered?"). */
    private var askedFrom = 0
    private var asked = 0L

    fun put(index: Int, bytes: ByteArray): Boolean {
        if (index !in got.indices) return false
        val from = index * SHARE_CHUNK
        // Size 300 gives chunks of 120, 120 and 60; any other length is refused.
        if (bytes.size != minOf(SHARE_CHUNK, size - from)) return false
        // A repeat leaves missing unchanged, so it counts each chunk once.
        if (got[index]) return true // duplicates are accepted
        bytes.copyInto(data, from)
        got[index] = true
        missing--
        return true
    }

    /** Was every chunk of the last want received? */
    fun answered(): Boolean {
        // Bit n stands for chunk askedFrom+n; nextWant never sets a bit past the last chunk.
        for (n in 0 until 64) {
            if (asked and (1L shl n) != 0L && !got[askedFrom + n]) return false
        }
        return true
    }

    /** The next want: the first missing chunk and a mask of missing chunks in the window from it. */
    fun nextWant(window: Int): Pair<Int, Long>? {
        val from = got.indexOfFirst { !it }
        // Null once every chunk has arrived.
        if (from < 0) return null
        var mask = 0L
        // The mask is a Long, so a window above 64 is cut to 64.
        for (n in 0 until minOf(window, 64)) {
            if (from + n >= got.size) break
            if (!got[from + n]) mask = mask or (1L shl n)
        }
        askedFrom = from
        asked = mask
        return from to mask
    }
}
