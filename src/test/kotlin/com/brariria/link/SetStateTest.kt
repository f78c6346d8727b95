/*
 * Checks SetState.apply, which maps one control id and value to the (id, value) pairs it changes,
 * and EventOrder.admit, which weighs each value by its sequence number. Preconditions are written
 * through the index setter, so the assertions compare only the lists that apply returns.
 */
package com.brariria.link

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SetStateTest {
    private val deck = Role.DECK_A
    private fun id(code: Int) = Control.id(deck, code)
    private fun mixer(code: Int) = Control.id(Role.MIXER, code)

    @Test
    fun `a press toggles the deck flag and a release changes nothing`() {
        val state = SetState()
        // Each 1f on PLAY or SYNC flips PLAYING or SYNC_ON. A 0f release, a direct write to
        // PLAYING and a NaN tempo each return an empty list.
        assertEquals(listOf(id(Control.PLAYING) to 1f), state.apply(id(Control.PLAY), 1f))
        assertTrue(state.apply(id(Control.PLAY), 0f).isEmpty())
        assertEquals(listOf(id(Control.SYNC_ON) to 1f), state.apply(id(Control.SYNC), 1f))
        assertEquals(listOf(id(Control.PLAYING) to 0f), state.apply(id(Control.PLAY), 1f))
        assertTrue(state.apply(id(Control.PLAYING), 1f).isEmpty())
        assertTrue(state.apply(id(Control.TEMPO), Float.NaN).isEmpty())
    }

    @Test
    fun `the tempo fader is held while following and rescaled with its range`() {
        val state = SetState()
        assertEquals(listOf(id(Control.TEMPO) to 0.5f), state.apply(id(Control.TEMPO), 0.5f))
        // From tempo 0.5, range 1 gives tempo 0.04 and range 0 gives 0.5 back. After the range is
        // set to 0.5 by hand, moving it to 0 reports the range alone.
        assertEquals(listOf(id(Control.TEMPO_RANGE) to 1f, id(Control.TEMPO) to 0.04f), state.apply(id(Control.TEMPO_RANGE), 1f))
        assertEquals(listOf(id(Control.TEMPO_RANGE) to 0f, id(Control.TEMPO) to 0.5f), state.apply(id(Control.TEMPO_RANGE), 0f))
        state[id(Control.TEMPO_RANGE)] = 0.5f
        assertEquals(listOf(id(Control.TEMPO_RANGE) to 0f), state.apply(id(Control.TEMPO_RANGE), 0f))
        // While FOLLOWING is 1, a tempo move returns nothing and the stored tempo stays at 0.5.
        state[id(Control.FOLLOWING)] = 1f
        assertTrue(state.apply(id(Control.TEMPO), -0.2f).isEmpty())
        assertEquals(0.5f, state[id(Control.TEMPO)])
    }

    @Test
    fun `auto gain moves every channel gain with it`() {
        val state = SetState()
        val gainA = mixer(Control.channel(deck) + Control.GAIN)
        val gainB = mixer(Control.channel(Role.DECK_B) + Control.GAIN)
        // Deck A's AUTO value of 3 is what turning auto gain on puts into gainA. Turning auto gain
        // off zeroes both gains, including gainB's hand-set 2.
        state[mixer(Control.channel(deck) + Control.AUTO)] = 3f
        assertEquals(listOf(mixer(Control.AUTO_GAIN) to 0f), state.apply(mixer(Control.AUTO_GAIN), 0f))
        assertEquals(listOf(mixer(Control.AUTO_GAIN) to 1f, gainA to 3f), state.apply(mixer(Control.AUTO_GAIN), 1f))
        state[gainB] = 2f
        assertEquals(listOf(mixer(Control.AUTO_GAIN) to 0f, gainA to 0f, gainB to 0f), state.apply(mixer(Control.AUTO_GAIN), 0f))
    }

    @Test
    fun `beat fx pads select an effect, held or toggled`() {
        val state = SetState()
        val active = Control.id(Role.BEAT_FX, Control.FX_ACTIVE)
        val pad = { n: Int -> Control.id(Role.BEAT_FX, Control.FX_PAD + n) }
        // A pad press sets FX_ACTIVE to the pad number plus one, so pad 2 gives 3. The release
        // clears it until FX_HOLD is applied with 0f; after that the release is ignored and a
        // second press clears it.
        assertEquals(listOf(active to 3f), state.apply(pad(2), 1f))
        assertEquals(listOf(active to 0f), state.apply(pad(2), 0f))
        state.apply(Control.id(Role.BEAT_FX, Control.FX_HOLD), 0f)
        assertEquals(listOf(active to 5f), state.apply(pad(4), 1f))
        assertTrue(state.apply(pad(4), 0f).isEmpty())
        assertEquals(listOf(active to 0f), state.apply(pad(4), 1f))
        assertTrue(state.apply(active, 2f).isEmpty())
    }

    @Test
    fun `stale values are dropped and a press after its release is replayed`() {
        val order = EventOrder()
        val play = id(Control.PLAY)
        val tempo = id(Control.TEMPO)
        // Tempo at sequence 4 after 5 is dropped, while a repeated 5 passes. The PLAY press at 9,
        // arriving after the release at 10, comes back as press then release. JOG values pass even
        // at a lower number.
        assertEquals(listOf(0.3f), order.admit(tempo, 5, 0.3f))
        assertTrue(order.admit(tempo, 4, 0.1f).isEmpty())
        assertEquals(listOf(0.2f), order.admit(tempo, 5, 0.2f))
        assertEquals(listOf(0f), order.admit(play, 10, 0f))
        assertEquals(listOf(1f, 0f), order.admit(play, 9, 1f))
        assertEquals(listOf(0.5f), order.admit(id(Control.JOG), 1, 0.5f))
        assertEquals(listOf(0.5f), order.admit(id(Control.JOG), 0, 0.5f))
    }
}
