package com.brariria.link

import kotlin.math.abs

/**
 * State of one clock calibration across listening rounds: the carried bare estimates per slot, the spread of
 * the last round, the current trims, and whether another round is needed.
 */
class CalRounds(trims: List<Int>) {
    val slots = trims.size
    val before = trims.toList()
    private val current = trims.toMutableList()
    private val bare: List<ArrayList<Long>> = List(slots) { ArrayList() }

    var rounds = 0
        private set

    var spread: Long? = null
        private set

    val trims: List<Int> get() = current
    val heardAny get() = bare.count { it.isNotEmpty() }
    fun wasHeard(k: Int) = bare[k].isNotEmpty()

    /**
     * Record one round. For each heard slot the bare estimate is the detection time minus the slot's current
     * trim and its non-negative slack; the last KEEP estimates per slot are kept. The spread is the range of
     * the heard times, or null when fewer than two slots were heard.
     */
    fun add(heard: List<Long?>, slack: List<Int>) {
        require(heard.size == slots && slack.size == slots)
        rounds++
        heard.forEachIndexed { k, h ->
            if (h != null) {
                // Trim and slack are removed so that estimates taken under different trims stay
                // comparable. Negative slack counts as zero.
                bare[k].add(h - current[k] - maxOf(0, slack[k]))
                // Drops the oldest first, so only the most recent KEEP rounds shape the estimate.
                while (bare[k].size > KEEP) bare[k].removeAt(0)
            }
        }
        val got = heard.filterNotNull()
        // The spread is taken over the raw detection times, not the bare estimates, so it measures
        // how close the slots sounded under the trims used this round.
        spread = if (got.size >= 2) got.max() - got.min() else null
    }

    /**
     * The stable bare estimate for one slot: the median of the kept rounds, averaged over the ones within
     * NEAR_US of it (the median itself if none are). Null when the slot was never heard.
     */
    fun estimate(k: Int): Long? {
        val v = bare[k]
        if (v.isEmpty()) return null
        val s = v.sorted()
        // With an even count this is the truncated mean of the two middle values. For example, 10,
        // 20, 40, 90 gives 30.
        val mid = if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2
        val near = v.filter { abs(it - mid) <= NEAR_US }
        return if (near.isEmpty()) mid else near.sum() / near.size
    }

    /** Expected detection time of one slot's chirp: its estimate plus the current trim and non-negative slack. */
    fun expected(k: Int, slack: Int): Long? = estimate(k)?.let { it + current[k] + maxOf(0, slack) }

    /**
     * Solve new trims from the expected detection times, round them to whole milliseconds, apply them and
     * return them per slot; slots without an estimate are left out.
     */
    fun solve(slack: List<Int>): Map<Int, Int> {
        val heard = List(slots) { expected(it, slack[it]) }
        val solved = Calibration.solve(current, heard, slack)
        val out = linkedMapOf<Int, Int>()
        solved.forEachIndexed { k, v ->
            if (v != null) {
                // Rounds half up to whole milliseconds. floorDiv keeps negatives right: 1500 gives
                // 2000, -1500 gives -1000, and -1501 gives -2000.
                val ms = Math.floorDiv(v + 500, 1000) * 1000
                current[k] = ms
                out[k] = ms
            }
        }
        return out
    }

    /**
     * Another round? Only while at least two slots were heard and fewer than KEEP rounds ran; then always
     * after the first round, and afterwards while the spread is unknown or above TOGETHER_US.
     */
    fun again(): Boolean {
        // Fewer than two heard slots gives no spread to judge, and KEEP also caps the rounds.
        if (heardAny < 2 || rounds >= KEEP) return false
        if (rounds == 1) return true
        // An unknown spread counts as not together.
        return (spread ?: Long.MAX_VALUE) > TOGETHER_US
    }

    companion object {
        const val MAX_CHECKS = 4
        const val TOGETHER_US = 2000L  // ~2 ms: a spread at or below this counts as together
        const val KEEP = 5             // estimates kept per slot, and the most rounds run
        const val NEAR_US = 3_000L     // estimates within ~3 ms of the median are averaged
    }
}
