/*
 * Checks the small playback helpers, and the naming and clamping in Control and BeatFx, against
 * fixed worked numbers.
 */
package com.brariria.link

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class HelpersTest {
    @Test
    fun `playback helpers compute their documented results`() {
        val lineUp = LineUp()
        assertEquals(83_000L, lineUp.update(0, 1_000_000, listOf(LineUp.Need(1_080_000))))
        assertEquals(83_000L, lineUp.update(1_000_000, 1_000_000, emptyList()))
        // The 83_000 held at 1_000_000 with no needs has dropped to 0 by 6_000_000.
        assertEquals(0L, lineUp.update(6_000_000, 1_000_000, emptyList()))

        val need = NeedMeter(buckets = 2)
        for (v in 1L..20) need.add(v)
        assertEquals(20L, need.roll())
        need.add(5)
        assertEquals(20L, need.roll())
        need.add(3)
        // With two buckets, roll gives the largest value still held: 20 survives the roll that
        // adds the 5 bucket and is gone once 3 arrives.
        assertEquals(5L, need.roll())

        val needle = MeterNeedle()
        needle.update(-6f, 0)
        needle.update(-30f, 500_000)
        // Halfway from -6 to -30 is -18, the reading 500_000 later.
        assertEquals(-18f, needle.db)
        assertEquals(7, needle.lit)
        assertEquals(10, needle.peak)
        assertEquals(-18f, Meter.db(156))

        val trail = HeardTrail()
        trail.add(1_000, HeardTrail.Sample(100.0, 1.0, true, 1.0))
        // Two thousand microseconds after a sample at 100 ms and rate 1 the trail reads 102 ms;
        // before the first sample it has nothing.
        assertEquals(102.0, trail.at(3_000)!!.positionMs)
        assertNull(trail.at(500))

        val follower = PlayheadFollower()
        follower.take(DeckPlayhead(1, 1_000, 1f, true, 0))
        // 100_000 after 1_000 ms the expected position is 1_100, so 1_110 is pulled back to it,
        // while the 300 ms jump next is taken as given.
        assertEquals(DeckPlayhead(1, 1_100, 1f, true, 100_000), follower.take(DeckPlayhead(1, 1_110, 1f, true, 100_000)))
        val jump = DeckPlayhead(1, 1_400, 1f, true, 200_000)
        assertEquals(jump, follower.take(jump))

        // Four beats at 120 bpm last 2_000 ms; a 500 ms track shortens the loop to 500, and with
        // no bpm there is no loop.
        assertEquals(0.0 to 2_000.0, loopMs(4.0, 0.0, 120f, 180_000))
        assertEquals(0.0 to 500.0, loopMs(4.0, 0.0, 120f, 500))
        assertNull(loopMs(4.0, 0.0, null, 180_000))
        assertEquals(500.0, wrapInLoop(2_500.0, 0.0, 2_000.0))
        // Positions outside the loop wrap by its length: 2_500 to 500, -500 to 1_500.
        assertEquals(1_500.0, wrapInLoop(-500.0, 0.0, 2_000.0))

        assertEquals("Deck A Hot cue D", Control.name(Control.id(Role.DECK_A, Control.HOT_CUE + 3)))
        assertEquals("B stem 4 level", Control.name(Control.id(Role.MIXER, 0x4b)))
        assertEquals("3/4", Control.echoLabel(3))
        assertEquals("1/4", Control.loopLabel(0.25f))
        assertEquals(1f, Control.clamp(Control.id(Role.MIXER, Control.CROSSFADER), 0.95f))
        assertEquals(Control.ECHO_HELD, Control.clamp(Control.echo(Role.DECK_B, Control.ECHO_ON), 2f))
        assertFalse(Control.isInput(Control.id(Role.DECK_A, Control.PLAYING)))
        assertEquals(2.5f, Control.autoDb(-12.7))

        assertEquals("1/16", BeatFx.label(0))
        assertEquals(3, BeatFx.next(0, 2, down = true, hold = false))
        assertEquals(0, BeatFx.next(3, 2, down = true, hold = false))
        assertEquals(0, BeatFx.next(3, 2, down = false, hold = true))
    }
}
