package com.brariria.link

import kotlin.math.abs
import kotlin.math.floor

/**
 * The clock a player draws the read-head with. Reports that agree with the held line are folded into
 * it with a small drift; jumps, rate changes and reports that break the line rebase onto the report.
 */
class PlayheadFollower {

    /** What [take] last placed on the clock. null until something has been seen at all. */
    var shown: DeckPlayhead? = null
        private set
    private var last: DeckPlayhead? = null

    // Smoothed distance, in ms, the playhead has been found ahead of what the line predicts.
    private var off = 0.0

    // How many reports in a row have come in too far behind the line.
    private var behind = 0

    // Whether the last two reports were both playing at the same rate.
    private var steady = false

    companion object {
        const val JUMP_MS = 40.0
        const val LATE_IN_A_ROW = 3
        const val QUIET_MS = 6.0
        const val SETTLE_MS = 1_000.0

        /** Largest drift, as a fraction of the rate. */
        const val MAX_DRIFT = 0.01

        /** Rate change between steady reports that forces a rebase. */
        const val STEP = 0.03f

        /** Share of each report's error folded into the learned offset. */
        const val WEIGHT = 0.2
    }

    fun take(report: DeckPlayhead): DeckPlayhead {
        val was = shown
        val prev = last
        last = report

        val wasSteady = steady
        // Steady needs both reports playing, with rates within 0.001 of each other.
        steady = prev != null && prev.playing && report.playing &&
            abs(report.rate - prev.rate) <= 0.001f

        if (was == null || prev == null ||
            !was.playing || !report.playing ||
            was.serial != report.serial || report.rate < 0.01f ||
            // Time or position running backwards means a new run.
            report.at < was.at || report.positionMs < prev.positionMs
        ) return start(report)

        // A rate jump after a steady stretch starts a new line.
        if (wasSteady && abs(report.rate - prev.rate) > STEP) return start(report)

        // This is where the held line puts the playhead at the report's time; a positive error
        // means the report runs ahead.
        val moved = was.positionAt(report.at)
        val off = report.positionMs - moved

        if (off > JUMP_MS) return start(report)

        // The drift is bounded relative to the rate.
        val most = MAX_DRIFT * report.rate

        if (off < -JUMP_MS) {
            // Behind the line: hold it for a few reports before trusting the report instead.
            behind++
            if (behind >= LATE_IN_A_ROW) return start(report)
            // At the same rate the held playhead is kept untouched; otherwise it is re-anchored on
            // the line with the old drift clamped to the new bound.
            return if (report.rate == was.rate) was else on(report, moved, was.drift.coerceIn(-most, most))
        }
        behind = 0

        // On the line: fold the error into the offset and nudge by it once it is large enough.
        this.off += (off - this.off) * WEIGHT

        // Errors under 6 ms are ignored. A 20 ms offset would become 0.02, clamped to 0.01 at rate
        // 1.0.
        return on(report, moved, if (abs(this.off) < QUIET_MS) 0.0 else (this.off / 1_000.0).coerceIn(-most, most))
    }

    /** Places a playhead at [line] on the report's timeline, anchored so it runs with the given drift. */
    private fun on(report: DeckPlayhead, line: Double, drift: Double): DeckPlayhead {
        val position = line.coerceAtLeast(0.0)
        val whole = floor(position)
        // The whole millisecond is anchored earlier by the fraction's duration, scaled by 1000.
        // Position 1234.6 at rate 1.0 with no drift shifts `at` back by 600.
        val early = Math.round((position - whole) / (report.rate + drift) * 1_000.0)
        val rebased = DeckPlayhead(report.serial, whole.toInt(), report.rate, playing = true, at = report.at - early, drift = drift)
        shown = rebased
        return rebased
    }

    /** Takes the report as it is and forgets the learned offset. */
    private fun start(report: DeckPlayhead): DeckPlayhead {
        // Clearing the offset and the streak keeps a new line from inheriting the old bias.
        off = 0.0
        behind = 0
        shown = report
        return report
    }
}
