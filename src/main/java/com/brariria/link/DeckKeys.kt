/*
 * Builds per-deck track and wave identifiers from fixed bases.
 */
package com.brariria.link

object DeckKeys {
    fun track(deck: Role) = 0x10000 + deck.wire
    fun wave(deck: Role) = 0x10100 + deck.wire
}
