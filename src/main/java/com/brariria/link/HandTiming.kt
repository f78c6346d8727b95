package com.brariria.link

import kotlin.math.roundToLong

/**
 * Smooths the measured lateness (µs) and turns it into an extra delay for
 * hand gestures, fixed once per gesture. Pure.
 */
class HandTiming {
    companion object {
        /** Delay already covered, subtracted from the smoothed lateness. */
        const val HAND_DELAY = 40_000L
        /** Hard cap on the extra span. */
        const val MAX_EXTRA = 150_000L
        /** Ceiling on the late span fed in. */
        const val MAX_LATE = 250_000L
        /** Slack added on top of the smoothed lateness. */
        const val MARGIN = 5_000L
        /** Asymmetric EMA: rises quickly, falls over time. */
        const val RISE = 0.3
        const val FALL = 2_000_000.0
        /** Longest gap between samples that counts towards the fall. */
        const val QUIET = 50_000L
        /** Calls closer together than this are one gesture. */
        const val GESTURE_GAP = 300_000L
    }

    /** Smoothed lateness, µs. */
    var late = 0.0
        private set
    /**
     * Halved minimum keeps now minus lateAt from overflowing; the first gap is then clamped to
     * QUIET.
     */
    private var lateAt = Long.MIN_VALUE / 2
    private var handAt = Long.MIN_VALUE / 2
    private var extra = 0L

    /** Feed one measured lateness, µs. */
    fun heard(lat: Long, now: Long) {
        val l = lat.coerceIn(0, MAX_LATE).toDouble()
        val since = (now - lateAt).coerceIn(0, QUIET)
        // A rise moves 30% of the gap; a fall moves at most QUIET/FALL, 2.5%, per sample.
        late += (l - late) * (if (l > late) RISE else minOf(1.0, since / FALL))
        lateAt = now
    }

    /**
     * A gesture event arrived. Returns the extra span to add (0 = none); it is
     * recomputed only when a new gesture starts.
     */
    fun extra(now: Long): Long {
        // handAt moves on every call, so a steady stream of events stays one gesture.
        if (now - handAt > GESTURE_GAP) {
            // Example: late 100000 gives 100000 + 5000 - 40000 = 65000, within the 150000 cap.
            extra = (late + MARGIN - HAND_DELAY).roundToLong().coerceIn(0, MAX_EXTRA)
        }
        handAt = now
        return extra
    }
}
