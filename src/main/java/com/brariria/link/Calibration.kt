package com.brariria.link

object Calibration {
    /**
     * Work out one round's new trims from what was heard. heard[i] is when slot i's chirp was detected
     * (null = not heard), trims[i] the trim it played with, slack[i] a known head start folded into the
     * flight. Returns one trim per slot, null where nothing was heard, each clamped to ±MAX_TRIM.
     */
    fun solve(trims: List<Int>, heard: List<Long?>, slack: List<Int> = trims.map { -NO_SLACK }): List<Int?> {
        require(trims.size == heard.size && slack.size == heard.size)
        val bare = heard.mapIndexed { i, h -> h?.let { it - trims[i] - maxOf(0, slack[i]) } }
        val known = bare.filterNotNull()
        if (known.isEmpty()) return heard.map { null }
        val latest = known.max()
        // This uses the raw slack. With the default slack this value falls far below every bare
        // time and never wins.
        val soonest = bare.mapIndexedNotNull { i, b -> b?.let { it + trims[i] + slack[i] + SPARE } }.max()
        // The target is aimed at the latest slot, but held within MAX_TRIM of the earliest. For
        // example, bare times of 100_000 and 500_000 give a target of 400_000 and trims of 300_000
        // and -100_000.
        val target = maxOf(minOf(latest, known.min() + MAX_TRIM), soonest)
        return bare.map { b -> b?.let { (target - it).coerceIn(-MAX_TRIM.toLong(), MAX_TRIM.toLong()).toInt() } }
    }

    const val SPARE = 20_000   // margin added to each slot's soonest reachable time
    const val MAX_TRIM = 300_000  // ±300 ms clamp on every produced trim
    const val NO_SLACK = 1_000_000_000  // magnitude of the default slack
}
