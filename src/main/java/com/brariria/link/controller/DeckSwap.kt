@file:JvmName("ControllerDecksKt")

package com.brariria.link.controller

import com.brariria.link.Control
import com.brariria.link.Role

/**
 * Mirrors a control between the A+B and C+D pairs, so a control aimed at one
 * pair reaches the matching deck of the other. Controls that name no deck are
 * returned unchanged.
 */
fun swapDecks(id: Int): Int {
    // An id with no section has no deck to mirror.
    val section = Control.section(id) ?: return id
    val code = Control.code(id)
    return when {
        // A deck section keeps its code; only the section moves to the other pair.
        section.isDeck -> Control.id(swap(section), code)
        section == Role.BEAT_FX ->
            if (Control.isFxDeck(code)) Control.fxDeck(swap(Role.deck(code - Control.FX_DECK))) else id
        // Other sections besides the mixer are returned unchanged.
        section != Role.MIXER -> id
        else -> {
            val channel = Control.channelOf(code)
            // The offset within the channel is kept, and only the channel's deck is swapped.
            if (channel != null) Control.id(Role.MIXER, Control.channel(swap(channel.first)) + channel.second)
            else {
                val offset = Control.echoOffset(code)
                when {
                    // A negative offset means the code is not an echo code. Otherwise the same
                    // offset moves to the swapped deck.
                    offset >= 0 -> Control.echo(swap(Role.deck(Control.echoChannel(code))), offset)
                    // The remainder is the stem within its deck's group.
                    Control.isStemLevel(code) -> Control.id(Role.MIXER, Control.stemLevel(swap(Control.stemLevelDeck(code)), (code - Control.STEM_LEVEL) % Control.MAX_STEMS))
                    Control.isXfAssign(code) -> Control.id(Role.MIXER, Control.xfAssign(swap(Role.deck(code - Control.XF_ASSIGN))))
                    else -> id
                }
            }
        }
    }
}

/** An FX deck assignment carries a deck bitmask in its value; the A/B bits trade places with the C/D bits. */
fun swapDeckValue(id: Int, value: Float): Float =
    if (Control.section(id) == Role.BEAT_FX && Control.isFxDeck(Control.code(id))) {
        // The mask arrives as a float and is truncated to an int. For example, 3.0 becomes 12.0,
        // and bits above the low four are kept.
        val bits = value.toInt()
        ((bits and 0x3) shl 2 or ((bits and 0xC) shr 2) or (bits and 0xF.inv())).toFloat()
    } else value

/**
 * xor 2 maps index 0 to 2 and 1 to 3, and back again, so swapping twice returns the same deck.
 * Non-deck roles are unchanged.
 */
fun swap(deck: Role): Role = if (deck.isDeck) Role.deck(deck.deckIndex xor 2) else deck
