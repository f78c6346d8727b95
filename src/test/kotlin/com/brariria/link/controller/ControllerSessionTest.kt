/*
 * Loads a JSON mapping with readMapping and walks one ControllerSession through its calls in
 * order: connect, then feed of raw MIDI at a time, sync from engine values, meter, trackLoaded,
 * tick, release and disconnect. Each step checks either the Input events, as control, value and
 * reliable flag, or the MIDI messages it returns. The second test expects IllegalArgumentException
 * from bad documents.
 */
package com.brariria.link.controller

import com.brariria.link.Control
import com.brariria.link.Role
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ControllerSessionTest {
    /**
     * The bindings cover a press, a 14-bit fader with an lsb controller and pickup, a jog, two pad
     * modes on status 0x97, a shift key, and key 0x0C bound once in each layer.
     */
    private val inputs = """
        {"status": "0x90", "data1": "0x0B", "do": "press", "to": "A.play", "name": "Play"},
        {"status": "0xB0", "data1": "0x00", "lsb": "0x20", "do": "fader", "to": "A.tempo", "range": [-1, 1], "pickup": true},
        {"status": "0xB0", "data1": "0x21", "do": "jog", "to": "A.jog"},
        {"status": "0x97", "data1": "0x00", "count": 8, "do": "press", "to": "A.hotCue", "deck": "A", "pads": "hotCue"},
        {"status": "0x97", "data1": "0x10", "count": 8, "do": "loopPad", "deck": "A", "pads": "beatLoop"},
        {"status": "0x90", "data1": "0x3F", "do": "shift"},
        {"status": "0x90", "data1": "0x0C", "do": "press", "to": "A.cue", "layer": "plain"},
        {"status": "0x90", "data1": "0x0C", "do": "press", "to": "A.sync", "layer": "shift"}
    """

    private fun document(inputs: String = this.inputs) = """
        {"id": "test", "name": "Test DJ", "match": {"midiNames": ["Test DJ MIDI 1"]},
         "jogTicksPerTurn": 100, "onConnect": ["F0 00 01 F7"],
         "keepAlive": {"bytes": "B0 7F 00", "everyMs": 1000}, "defaultPadMode": "hotCue",
         "inputs": [$inputs],
         "leds": [{"status": "0x90", "data1": "0x0B", "from": "A.playing"}],
         "meters": [{"deck": "A", "status": "0xB0", "data1": "0x02"}],
         "loadAnimations": [{"deck": "A", "bytes": "90 40 7F"}]}
    """

    private fun hex(bytes: List<ByteArray>) = bytes.map { b -> b.joinToString(" ") { "%02X".format(it) } }
    private fun midi(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    /**
     * Casts every event to Input, so any other kind of event fails the test.
     */
    private fun ControllerOutput.inputs() = events.map { (it as ControllerEvent.Input).let { e -> Triple(e.control, e.value, e.reliable) } }

    private val play = Control.id(Role.DECK_A, Control.PLAY)
    private val tempo = Control.id(Role.DECK_A, Control.TEMPO)

    @Test
    fun `a mapping document drives a controller session`() {
        val mapping = readMapping(document())
        assertEquals(listOf("Test DJ MIDI 1"), mapping.midiNames)
        val session = ControllerSession(mapping)

        val setup = session.connect(mapOf(tempo to 0f), now = 0)
        // Connect sends the onConnect bytes, then the play LED off for its engine value of 0, then
        // the meter at zero.
        assertEquals(listOf("F0 00 01 F7", "90 0B 00", "B0 02 00"), hex(setup))

        // A press and its release, in one run of bytes with running status.
        val press = session.feed(midi(0x90, 0x0B, 0x7F, 0x0B, 0x00), at = 600_000)
        assertEquals(listOf(Triple(play, 1f, true), Triple(play, 0f, true)), press.inputs())

        // A 14-bit fader far from the engine's value waits for pickup, then follows.
        assertTrue(session.feed(midi(0xB0, 0x00, 0x70, 0xB0, 0x20, 0x00), at = 700_000).events.isEmpty())
        val caught = session.feed(midi(0xB0, 0x00, 0x40, 0xB0, 0x20, 0x00), at = 710_000).inputs().single()
        assertEquals(tempo, caught.first)
        assertEquals(8192f / 16383 * 2 - 1, caught.second)
        assertEquals(false, caught.third)
        // The jog turns by ticks over ticks per turn.
        assertEquals(listOf(Triple(Control.id(Role.DECK_A, Control.JOG), 0.02f, false)),
            session.feed(midi(0xB0, 0x21, 66), at = 720_000).inputs())
        // Pads answer in the deck's mode; a mode change on the engine moves them.
        assertEquals(Control.id(Role.DECK_A, Control.HOT_CUE + 2), session.feed(midi(0x97, 0x02, 0x7F), at = 730_000).inputs().single().first)
        session.feed(midi(0x97, 0x02, 0x00), at = 740_000)
        session.sync(mapOf(Control.id(Role.DECK_A, Control.PAD_MODE) to 1f), now = 750_000)
        assertEquals(Control.id(Role.DECK_A, Control.LOOP_PAD), session.feed(midi(0x97, 0x00, 0x7F), at = 760_000).inputs().single().first)
        // The shift layer.
        assertEquals(Control.id(Role.DECK_A, Control.CUE), session.feed(midi(0x90, 0x0C, 0x7F), at = 770_000).inputs().single().first)
        session.feed(midi(0x90, 0x3F, 0x7F), at = 780_000)
        // With shift still held from the press before, 0x0C now gives SYNC, which is read from the
        // last event of the output.
        assertEquals(Control.id(Role.DECK_A, Control.SYNC), session.feed(midi(0x90, 0x0C, 0x7F), at = 790_000).inputs().last().first)

        // Engine values light LEDs; meters move; a load animates.
        assertEquals(listOf("90 0B 7F"), hex(session.sync(mapOf(Control.id(Role.DECK_A, Control.PLAYING) to 1f), now = 800_000)))
        assertEquals(listOf("B0 02 40"), hex(session.meter(Role.DECK_A, 0.5f)))
        assertEquals(listOf("90 40 7F"), hex(session.trackLoaded(Role.DECK_A)))

        // The resting fader is resent reliably, and the keep-alive goes out.
        val tick = session.tick(1_000_000)
        // At 1_000_000 the keep-alive is due, and the caught fader value comes back, this time
        // with reliable true.
        assertEquals(listOf(Triple(tempo, caught.second, true)), tick.inputs())
        assertEquals(listOf("B0 7F 00"), hex(tick.midi))

        // Letting go: held presses are released, LEDs and meters put back.
        assertTrue(session.release(at = 1_100_000).any { it.control == Control.id(Role.DECK_A, Control.SYNC) && it.value == 0f })
        assertEquals(listOf("90 0B 00", "B0 02 00"), hex(session.disconnect()))
    }

    @Test
    fun `a misspelt control or a key bound twice does not load`() {
        val misspelt = assertFailsWith<IllegalArgumentException> {
            readMapping(document("""{"status": "0x90", "data1": 1, "do": "press", "to": "A.plya"}"""))
        }
        assertTrue("A.plya" in misspelt.message!!)
        val twice = assertFailsWith<IllegalArgumentException> {
            readMapping(document(inputs + """, {"status": "0x80", "data1": "0x0B", "do": "press", "to": "A.cue", "name": "Cue"}"""))
        }
        // A 0x80 message on 0x0B counts as the same key as Play's 0x90, and the message lists Cue
        // before Play.
        assertTrue("0x90 0x0B is bound twice (Cue, Play)" in twice.message!!, twice.message)
        // A document whose top level is an array does not load.
        assertFailsWith<IllegalArgumentException> { readMapping("[1, 2]") }
    }
}
