/*
 * Estimates the remote clock offset from four-timestamp exchanges. The last 64 samples are kept in
 * a ring.
 */
package com.brariria.link

import kotlin.math.min

class ClockSync {

    private val offsets = LongArray(64)
    private val rtts = LongArray(64)
    private var count = 0

    @Volatile
    var offset: Long = 0
        private set

    val synced get() = count > 0

    fun sample(t1: Long, t2: Long, t3: Long, t4: Long) {
        val i = count % offsets.size
        offsets[i] = ((t2 - t1) + (t3 - t4)) / 2
        rtts[i] = (t4 - t1) - (t3 - t2)
        count++
        val n = min(count, offsets.size)
        var best = 0
        // Publishes the offset from the lowest round trip.
        for (j in 0 until n) if (rtts[j] < rtts[best]) best = j
        offset = offsets[best]
    }
}
