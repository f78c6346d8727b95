package com.brariria.link

import kotlin.math.abs

/**
 * The lines the host has heard from a deck, remembered by arrival time so the
 * playhead can be read at a delay. Pure.
 */
class HeardTrail {
    /** One remembered line: position, rate, moving flag, speed. */
    data class Sample(
        val positionMs: Double,
        val rate: Double,
        val moving: Boolean,
        val speed: Double,
    )

    private val times = LongArray(SIZE)
    private val samples = arrayOfNulls<Sample>(SIZE)
    private var count = 0
    private var next = 0

    /** Forget the whole trail. */
    fun clear() { count = 0 }

    fun add(now: Long, sample: Sample) {
        // Out-of-order or same-time lines are dropped, keeping times strictly ascending for the
        // search in at.
        if (count > 0 && now <= times[(next - 1 + SIZE) % SIZE]) return
        times[next] = now
        // A non-finite rate is stored as 0 so it can't poison later projections.
        samples[next] = if (abs(sample.rate) <= Double.MAX_VALUE) sample else sample.copy(rate = 0.0)
        next = (next + 1) % SIZE
        if (count < SIZE) count++
    }

    /**
     * The heard sample in force at time [t], projected forward by its rate.
     * Null if no line is at or before [t].
     */
    fun at(t: Long): Sample? {
        var i = (next - 1 + SIZE) % SIZE
        var still = true
        // Walks newest to oldest, tracking whether every line seen so far is a stop.
        repeat(count) {
            val s = samples[i]!!
            still = still && s.rate == 0.0 && !s.moving
            if (times[i] <= t) {
                if (still) {
                    // Every line since this one is a stop: hold at the newest one.
                    return samples[(next - 1 + SIZE) % SIZE]
                }
                // The time gap is divided by 1000 before scaling by rate; 2000 at rate 1.0 adds 2.
                return s.copy(positionMs = s.positionMs + (t - times[i]) / 1000.0 * s.rate)
            }
            i = (i - 1 + SIZE) % SIZE
        }
        return null
    }

    private companion object { const val SIZE = 256 }
}
