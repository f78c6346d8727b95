/*
 * Tests the calibration pieces: ChirpFinder locating seeded chirps in a noisy recording, CalRounds
 * measuring spread and solving trims, and CalText records going to text and back, with damaged
 * text parsing to null.
 */
package com.brariria.link

import java.util.Random
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CalibrationTest {
    @Test
    fun `chirps placed in a recording are found at their offsets`() {
        val first = 30_000.0
        val offsets = listOf(1_234, -4_321, 20_000)
        val random = Random(7)
        // Seeded Gaussian noise of 0.01 fills room for every slot plus 48_000 frames, so the last
        // chirp still fits after its offset.
        val rec = FloatArray(first.toInt() + offsets.size * Chirp.SPACING + 48_000) { (random.nextGaussian() * 0.01).toFloat() }
        offsets.forEachIndexed { k, offset ->
            val start = first.toInt() + k * Chirp.SPACING + offset
            for (i in 0 until Chirp.FRAMES) rec[start + i] += Chirp.sample(Chirp.seedOf(3, k), i)
        }
        val hits = ChirpFinder().find(rec, first, offsets.size, run = 3)
        offsets.forEachIndexed { k, offset ->
            val hit = assertNotNull(hits[k])
            // Each found offset must lie within one frame of where its chirp was put.
            assertTrue(abs(hit.frames - offset) < 1.0, "slot $k at ${hit.frames}, placed at $offset")
        }
        // The chirps of another run are not these.
        assertTrue(ChirpFinder().find(rec, first, offsets.size, run = 4).all { it == null })
    }

    @Test
    fun `rounds solve trims that bring the slots together`() {
        val rounds = CalRounds(listOf(0, 0))
        val slack = List(2) { -Calibration.NO_SLACK }
        rounds.add(listOf(100_000L, 500_000L), slack)
        assertEquals(400_000L, rounds.spread)
        assertTrue(rounds.again())
        // Arrivals of 100_000 and 500_000 are spread 400_000 apart; trims of 300_000 and -100_000
        // bring both to 400_000.
        assertEquals(mapOf(0 to 300_000, 1 to -100_000), rounds.solve(slack))
        rounds.add(listOf(400_400L, 399_900L), slack)
        assertEquals(500L, rounds.spread)
        // A spread of 500 in the second round, 400_400 against 399_900, ends the rounds.
        assertFalse(rounds.again())
        // A slot with no measurement gets a null trim, and the lone measured slot gets 0.
        assertEquals(listOf(null, 0), Calibration.solve(listOf(0, 0), listOf(null, 7L)))
    }

    @Test
    fun `calibration records round-trip and torn ones parse to null`() {
        val slot = CalText.Slot(7, 2, -1_500, "Left, front", 40)
        assertEquals(slot, CalText.parseSlot(slot.text()))
        val trims = CalText.Trims(7, mapOf(0 to 1_000, 3 to -2_000))
        assertEquals(trims, CalText.parseTrims(trims.text()))
        val plan = CalText.Plan(7, 123_456_789L, 4, 2, 12_000)
        assertEquals(plan, CalText.parsePlan(plan.text()))
        val outs = listOf(CalText.Output(1_200, "Main", 12), CalText.Output(-300, "Booth", -CalText.MAX_SLACK_MS))
        assertEquals(outs, CalText.parseOutputs(CalText.outputs(outs)))
        val play = CalText.Play(7, 1, 2, 99L, CalText.sig(outs))
        assertEquals(play, CalText.parsePlay(play.text()))
        assertTrue(play.matches(outs))
        assertFalse(play.matches(outs.reversed()))

        assertNull(CalText.parseSlot(slot.text().take(6)))
        assertNull(CalText.parseSlot("7,9,0,0,bad slot"))
        assertNull(CalText.parseTrims("7;0:1000,3"))
        assertNull(CalText.parsePlan("7,1,4"))
        assertNull(CalText.parsePlay("7,6,3,99,1"))
        assertNull(CalText.parseOutputs("1200 12"))
        // The omitted fifth argument is written as -9999, and the 80-character name comes out as
        // 44.
        assertEquals("1,0,0,-9999," + "é".repeat(44), CalText.Slot(1, 0, 0, "é".repeat(80)).text())
    }
}
