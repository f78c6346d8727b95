/*
 * Checks MidiParser.feed, which passes each complete channel message to a callback. Also checks
 * the deck-pair swaps swapDecks and swapDeckValue, and ControllerDecks.next.
 */
package com.brariria.link.controller

import com.brariria.link.Control
import com.brariria.link.Role
import kotlin.test.Test
import kotlin.test.assertEquals

class MidiTest {
    @Test
    fun `the parser keeps running status and drops sysex and system messages`() {
        val out = ArrayList<MidiMessage>()
        // Traced: 11 40 reuses status 0x90, and F8 yields nothing. 0x12 is cut off by the sysex
        // from F0 to F7, and the 13 7F after it is dropped. Note-off 0x83 comes out as 0x93 with
        // data2 0. Program change C1 takes one data byte, so 06 repeats it. F2 01 yields nothing.
        val bytes = intArrayOf(0x90, 0x10, 0x7F, 0x11, 0x40, 0xF8, 0x12, 0xF0, 0x01, 0x02, 0xF7, 0x13, 0x7F, 0x83, 0x20, 0x55, 0xC1, 0x05, 0x06, 0xF2, 0x01)
        MidiParser().feed(ByteArray(bytes.size) { bytes[it].toByte() }) { out += it }
        assertEquals(listOf(
            MidiMessage(0x90, 0x10, 0x7F), MidiMessage(0x90, 0x11, 0x40), MidiMessage(0x93, 0x20, 0),
            MidiMessage(0xC1, 0x05, 0), MidiMessage(0xC1, 0x06, 0),
        ), out)
    }

    @Test
    fun `controls and values swap between the deck pairs`() {
        // Deck A pairs with C and B with D in every control form tried, while the crossfader maps
        // to itself. For swapDeckValue, an fxDeck value of 3 becomes 12.
        assertEquals(Control.id(Role.DECK_C, Control.PLAY), swapDecks(Control.id(Role.DECK_A, Control.PLAY)))
        assertEquals(Control.id(Role.MIXER, Control.channel(Role.DECK_D) + Control.EQ_LOW), swapDecks(Control.id(Role.MIXER, Control.channel(Role.DECK_B) + Control.EQ_LOW)))
        assertEquals(Control.echo(Role.DECK_C, Control.ECHO_LEVEL), swapDecks(Control.echo(Role.DECK_A, Control.ECHO_LEVEL)))
        assertEquals(Control.id(Role.MIXER, Control.stemLevel(Role.DECK_D, 3)), swapDecks(Control.id(Role.MIXER, Control.stemLevel(Role.DECK_B, 3))))
        assertEquals(Control.id(Role.MIXER, Control.xfAssign(Role.DECK_A)), swapDecks(Control.id(Role.MIXER, Control.xfAssign(Role.DECK_C))))
        assertEquals(Control.fxDeck(Role.DECK_D), swapDecks(Control.fxDeck(Role.DECK_B)))
        val crossfader = Control.id(Role.MIXER, Control.CROSSFADER)
        assertEquals(crossfader, swapDecks(crossfader))
        assertEquals(12f, swapDeckValue(Control.fxDeck(Role.DECK_A), 3f))
        assertEquals(3f, swapDeckValue(crossfader, 3f))
        assertEquals(ControllerDecks.CD, ControllerDecks.next(listOf(ControllerDecks.AB, ControllerDecks.AB, ControllerDecks.CD)))
        assertEquals(ControllerDecks.AB, ControllerDecks.next(listOf(ControllerDecks.AB, ControllerDecks.CD)))
    }
}
