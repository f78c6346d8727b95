package com.brariria.link

/**
 * The roles a surface can take. `wire` is the value carried in frames, `label` the
 * display name.
 */
enum class Role(val wire: Int, val label: String) {
    MIXER(0, "Mixer"),
    DECK_A(1, "Deck A"),
    DECK_B(2, "Deck B"),
    PLAYLIST(3, "Playlist"),
    WAVEFORM(4, "Waveform"),
    DECK_C(5, "Deck C"),
    DECK_D(6, "Deck D"),
    MIXER_CD(7, "Mixer C/D"),
    /**
     * Wire value 8 is unused, so fromWire(8) returns null.
     */
    BEAT_FX(9, "Beat FX");

    val isDeck get() = this == DECK_A || this == DECK_B || this == DECK_C || this == DECK_D
    val isMixer get() = this == MIXER || this == MIXER_CD

    /** The two decks a mixer fans out to: C/D on the CD mixer, A/B on the main one. */
    val mixerDecks: Pair<Role, Role> get() = if (this == MIXER_CD) DECK_C to DECK_D else DECK_A to DECK_B

    /** Index in [DECKS] (0=A, 1=B, 2=C, 3=D), or -1 for non-deck roles. */
    val deckIndex: Int
        get() = when (this) {
            DECK_A -> 0
            DECK_B -> 1
            DECK_C -> 2
            DECK_D -> 3
            else -> -1
        }

    /** The deck paired with this one (A↔B, C↔D); non-deck roles are their own partner. */
    val partner
        get() = when (this) {
            DECK_A -> DECK_B
            DECK_B -> DECK_A
            DECK_C -> DECK_D
            DECK_D -> DECK_C
            else -> this
        }

    /** Which side this deck sits on: A/C on the left, B/D on the right. */
    val leftSide get() = this == DECK_A || this == DECK_C

    /** The letter shown for a deck: its label without the "Deck " prefix. */
    val letter get() = label.removePrefix("Deck ")

    companion object {
        // Null for any wire value no entry carries; callers must handle it.
        fun fromWire(v: Int) = entries.firstOrNull { it.wire == v }

        // A new list on each access, ordered so that deck(r.deckIndex) == r for every deck role.
        val DECKS get() = listOf(DECK_A, DECK_B, DECK_C, DECK_D)
        // Throws IndexOutOfBoundsException outside 0..3, including the -1 that deckIndex gives a
        // non-deck role.
        fun deck(index: Int) = DECKS[index]

    }
}
