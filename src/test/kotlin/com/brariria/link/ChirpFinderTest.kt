package com.brariria.link

import java.util.Random
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class ChirpFinderTest {
    @Test
    fun `chirps placed in a recording are found at their offsets`() {
        val first = 30_000.0
        val offsets = listOf(1_234, -4_321, 20_000)
        val random = Random(7)
        val rec = FloatArray(first.toInt() + offsets.size * Chirp.SPACING + 48_000) { (random.nextGaussian() * 0.01).toFloat() }
        offsets.forEachIndexed { k, offset ->
            val start = first.toInt() + k * Chirp.SPACING + offset
            for (i in 0 until Chirp.FRAMES) rec[start + i] += Chirp.sample(Chirp.seedOf(3, k), i)
        }
        val hits = ChirpFinder().find(rec, first, offsets.size, run = 3)
        offsets.forEachIndexed { k, offset ->
            val hit = assertNotNull(hits[k])
            assertTrue(abs(hit.frames - offset) < 1.0, "slot $k at ${hit.frames}, placed at $offset")
        }
        // The chirps of another run are not these.
        assertTrue(ChirpFinder().find(rec, first, offsets.size, run = 4).all { it == null })
    }
}
