/*
 * Playback snapshot that extrapolates position from its timestamp.
 */
package com.brariria.link

data class DeckPlayhead(
    val serial: Int,
    val positionMs: Int,
    val rate: Float,
    val playing: Boolean,
    val at: Long,
    val drift: Double = 0.0
) {
    fun positionAt(now: Long): Double {
        // Time is divided by 1000 into milliseconds, scaled by rate plus drift.
        val elapsed = if (playing) (now - at) / 1000.0 * (rate + drift) else 0.0
        return positionMs + elapsed
    }
}
