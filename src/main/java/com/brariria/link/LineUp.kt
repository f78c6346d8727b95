package com.brariria.link

/**
 * The lining-up logic: a pure function from the tracks that want a line up (each one's
 * latency plus how much `earlier` it can absorb) and the offered media clock to the delay
 * the engine should hold, so it can be tested without timers.
 *
 * [delay] rises at once to what the neediest track asks for plus a [MARGIN], bounded by
 * [cap] + [trimCap] above the offered clock. A fall is patient: the lower value must hold
 * for a full [SETTLE] uninterrupted before the delay drops to it, and once nothing needs a
 * line up any more the delay settles at zero. Time is passed in through `now` rather than
 * read here.
 */
class LineUp(
    /** How much lateness the line up can absorb. It gates which needs still count and,
     * together with [trimCap], bounds [delay] above the offered clock. */
    val cap: Long = 100_000,
    /** How much earlier the line up can go on top of [cap]; also part of the upper bound
     * on [delay]. */
    val trimCap: Long = 300_000,
) {
    /** What the engine should delay its start by right now. */
    var delay: Micros = 0
        private set

    /**
     * Long.MIN_VALUE means no fall is pending; any other value is the time the lower target was
     * first seen.
     */
    private var lowSince = Long.MIN_VALUE

    /**
     * [needs] are the lateness offers of the tracks the link could help; [driver] is the
     * official media clock that the deck will drive locally when no line up applies.
     */
    fun update(now: Long, driver: Long, needs: List<Need>): Micros {
        val ceiling = cap + trimCap
        // A need counts only if its latency, less any negative earlier, sits within cap of the
        // driver. Example: driver 1_000_000, latency 1_080_000, earlier 0 gives 80_000, which
        // counts.
        val wanted = needs.filter { it.latency + it.earlier.coerceAtMost(0) - driver <= cap }
            .maxOfOrNull { it.latency + it.earlier.coerceAtMost(trimCap) }
        // Relative to the offered clock, never below zero and never above cap + trimCap.
        val target = ((wanted ?: 0) - driver).coerceIn(0, ceiling)
        // Only a target above the current delay rises. After a rise the target sits MARGIN below
        // delay, inside LOWER_BY, so it never starts a fall by itself.
        if (target > delay) {
            // Example: target 80_000 gives delay 83_000. A rise also cancels any pending fall.
            delay = (target + MARGIN).coerceAtMost(ceiling)
            lowSince = Long.MIN_VALUE
        } else if (target >= delay - LOWER_BY && (needs.isNotEmpty() || delay <= 0)) {
            // No fall worth chasing: the difference is below [LOWER_BY], or there is
            // nothing left to lower.
            lowSince = Long.MIN_VALUE
        } else if (lowSince == Long.MIN_VALUE) {
            // This call only opens the window; the drop happens on a later call at least SETTLE
            // after it.
            lowSince = now
        } else if (now - lowSince >= SETTLE) {
            // The lower value held through the whole window: settle there. With no needs
            // left the delay goes to exactly zero, otherwise the margin is kept.
            delay = if (needs.isEmpty()) 0 else (target + MARGIN).coerceAtMost(ceiling)
            lowSince = Long.MIN_VALUE
        }
        return delay
    }

    /** One track's standing in a lining-up decision. */
    data class Need(
        val latency: Micros,
        /** Lead the line up may take on this track (0 for lateness only). */
        val earlier: Micros = 0,
    )

    private companion object {
        /** Headroom above what the track strictly needs. */
        const val MARGIN = 3_000L

        /** How little lowering is worth chasing. */
        const val LOWER_BY = 15_000L

        /** How long a lower target must hold before the falling starts (5 s at 1e6/s). */
        const val SETTLE = 5_000_000L
    }
}
