package com.brariria.link

/**
 * Tracks the worst value seen in each of the last [buckets] windows; [roll] closes the
 * current window and reports the worst across the history once enough samples arrived.
 */
class NeedMeter(private val buckets: Int = 20) {
    private val worst = LongArray(buckets)
    private var filled = 0
    private var next = 0
    /**
     * Long.MIN_VALUE marks an empty window; a roll with no samples since then adds nothing to
     * history.
     */
    private var current = Long.MIN_VALUE

    /** Samples seen since the last [clear], counted up to [MIN_SAMPLES]. */
    private var samples = 0

    /** Record one sample [v]. */
    fun add(v: Long) {
        if (v > current) current = v
        // This count spans all windows since clear, so once MIN_SAMPLES is reached, roll keeps
        // reporting.
        if (samples < MIN_SAMPLES) samples++
    }

    /** Turn the current window's worst into history and advance; returns the worst across
     * the history, or null while too few samples arrived or the history is empty. */
    fun roll(): Long? {
        if (current != Long.MIN_VALUE) {
            worst[next] = current
            // This is a ring: once all buckets are filled, each roll overwrites the oldest window.
            next = (next + 1) % buckets
            filled = minOf(filled + 1, buckets)
            current = Long.MIN_VALUE
        }
        if (samples >= MIN_SAMPLES && filled != 0) {
            var m = Long.MIN_VALUE
            for (j in 0 until filled) m = maxOf(m, worst[j])
            return m
        }
        return null
    }

    /** Forget everything. */
    fun clear() {
        // Old values in worst stay, but filled = 0 hides them from roll.
        filled = 0
        next = 0
        current = Long.MIN_VALUE
        samples = 0
    }

    private companion object {
        /** Samples needed before [roll] reports a value. */
        const val MIN_SAMPLES = 20
    }
}
