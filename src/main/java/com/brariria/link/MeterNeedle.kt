package com.brariria.link

/**
 * The meter needle: follows a target dB with an instant rise and a fall of [FALL] dB per
 * second, and keeps a held peak segment. [peak] is 0-based; -1 means nothing lit.
 */
class MeterNeedle {
    /** The needle's dB (−∞ before the first reading). */
    var db: Float = Float.NEGATIVE_INFINITY
        private set

    /** The held peak: the index of the highest segment lit, held for [HOLD]. */
    var peak: Int = -1
        private set

    private var at = Long.MIN_VALUE
    private var peakAt = Long.MIN_VALUE

    /** The needle's lit-segment count, for a level meter filling from the bottom. */
    val lit: Int get() = Meter.lit(db)

    /** Move toward [target] as of monotonic time [now] (microseconds). */
    fun update(target: Float, now: Long) {
        // The first reading has no elapsed time, and time running backwards counts as none.
        val dt = if (at == Long.MIN_VALUE) 0f else (now - at).coerceAtLeast(0L) / 1e6f
        at = now
        // Example: at −6 dB with target −30 dB, half a second later the needle reads max(−30, −18)
        // = −18.
        db = if (db == Float.NEGATIVE_INFINITY) target else maxOf(target, db - FALL * dt)
        // Below −69 dB the needle drops to −∞, so the next reading jumps straight to its target.
        if (db < Meter.STEPS[0] - FALL) db = Float.NEGATIVE_INFINITY
        // A rise sets the peak at once; otherwise it is held until HOLD has passed and
        // then follows the needle.
        val top = Meter.lit(target) - 1
        if (top >= peak || now - peakAt > HOLD) {
            // This keeps the peak from falling below the needle's own top segment.
            peak = maxOf(top, lit - 1)
            peakAt = now
        }
    }

    companion object {
        const val FALL = 24f // dB per second
        const val HOLD = 1_500_000L // microseconds
    }
}
