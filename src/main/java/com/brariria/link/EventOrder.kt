package com.brariria.link

/**
 * Per-control ordering by sequence number: stale absolute values are dropped,
 * but a momentary press that arrives after its release is replayed as press
 * then release, so no hold is left behind. Pure.
 */
class EventOrder {
    private val lastSeq = HashMap<Int, Long>()
    private val lastValue = HashMap<Int, Float>()

    fun admit(control: Int, seq: Long, value: Float): List<Float> {
        // Relative controls carry deltas, not state: never drop one.
        if (Control.isRelative(control)) return listOf(value)
        val last = lastSeq[control]
        // An equal sequence number is admitted, not dropped.
        if (last != null && seq < last) {
            // Only a press→release inversion may slip through.
            val pressAfterRelease = Control.isMomentary(control) && value != 0f &&
                lastValue.getValue(control) == 0f
            // The replayed pair leaves lastSeq and lastValue alone, since the newer release
            // already stands.
            return if (pressAfterRelease) listOf(value, 0f) else emptyList()
        }
        lastSeq[control] = seq
        lastValue[control] = value
        return listOf(value)
    }
}
