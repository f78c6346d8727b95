package com.brariria.link

import kotlin.math.roundToInt

/**
 * What the beat FX are: the effect names and the lengths, in beats, they can run for.
 */
object BeatFx {
    /**
     * An effect's pad index is its place in this list; next reports it plus one, so that 0 can
     * mean none.
     */
    val NAMES = listOf(
        "Stutter", "Mute", "Beat repeat", "Reverse", "Trans", "Flanger",
        "Phaser", "Echo", "Delay", "Vinyl break", "Helix", "Reverb",
    )

    /** The lengths to choose from, in beats: 1/16 → 8. */
    val BEATS = floatArrayOf(0.0625f, 0.125f, 0.25f, 0.5f, 1f, 2f, 4f, 8f)

    /** Starting length, as an index into [BEATS]. */
    const val START_LENGTH = 2

    /** The length's label: whole beats, or a fraction of one. */
    fun label(length: Int): String {
        // An out-of-range length is clamped to the nearest end instead of throwing.
        val b = BEATS[length.coerceIn(0, BEATS.size - 1)]
        // For example, 0.0625 gives "1/16" and 2 gives "2". roundToInt absorbs float error in 1/b.
        return if (b >= 1f) b.toInt().toString() else "1/${(1f / b).roundToInt()}"
    }

    /** An effect pad turned, in the mode chosen.
     *  @param active the active effect's index plus one, none being 0
     *  @param pad the turned pad's effect index
     *  @return the effect now active, as its index plus one, or 0 for none */
    fun next(active: Int, pad: Int, down: Boolean, hold: Boolean): Int = when {
        // Hold: the press takes the effect, the release gives it back.
        hold -> if (down) pad + 1 else if (active == pad + 1) 0 else active
        // Toggle: a press switches the pad's effect on or off.
        down -> if (active == pad + 1) 0 else pad + 1
        else -> active
    }
}
