package com.brariria.link

import kotlin.math.cos

/**
 * Pseudo-random noise probes: each output plays its own probe, one seed per (run, slot).
 */
object Chirp {
    const val FRAMES = 12_000
    const val SPACING = 24_000
    const val QUICK_SPACING = 12_000
    const val MAX_SLOTS = 8
    const val LEVEL = 0.25f      // ±0.25 body, tapered to 0 over the first and last FADE frames
    const val FADE = 240         // length of the cosine edge at each end, in frames

    /**
     * Probe sample i of `seed`'s chirp: a fixed pseudo-random ±LEVEL pattern (one hashed word per frame),
     * faded in and out at the edges. Returns 0 outside 0 until FRAMES.
     */
    fun sample(seed: Int, i: Int): Float {
        if (i < 0 || i >= FRAMES) return 0f
        // The seed goes in the high word and the frame in the low word, so each (seed, frame) pair
        // hashes a distinct input.
        var z = (seed.toLong() shl 32) or (i.toLong() and 0xffff_ffffL)
        // These are the SplitMix64 mixing steps.
        z = z + 0x9E3779B97F4A7C15uL.toLong()
        z = (z xor (z ushr 30)) * 0xBF58476D1CE4E5B9uL.toLong()
        z = (z xor (z ushr 27)) * 0x94D049BB133111EBuL.toLong()
        z = z xor (z ushr 31)
        // The top 24 bits give 0 to 16_777_215. Dividing by 2^23 and subtracting 1 maps that onto
        // [-1, 1).
        val body = (z ushr 40).toInt().toFloat() / 8_388_608f - 1f  // exact 24-bit fraction in [-1, 1)
        // This is the distance to the nearer end, so the first and last frames are 0.
        val edge = minOf(i, FRAMES - 1 - i)
        // This is a raised-cosine ramp. An edge of 120 gives 0.5.
        val ramp = if (edge >= FADE) 1f else (0.5 - 0.5 * cos(Math.PI * edge / FADE)).toFloat()
        return LEVEL * body * ramp
    }

    /** All FRAMES samples of the chirp for `seed`. */
    fun samples(seed: Int): FloatArray = FloatArray(FRAMES) { sample(seed, it) }

    /** The probe's seed for a slot: the low 20 bits of run × MAX_SLOTS + slot + 1. */
    fun seedOf(run: Int, slot: Int): Int = (run and 0xfffff) * MAX_SLOTS + slot + 1
}
