package com.brariria.link.controller

import com.brariria.link.Control
import com.brariria.link.Role

/** Maps control names to control ids. */
internal object ControlNames {
    /** The deck role for a letter, A to D. */
    fun deck(name: String): Role = when (name) {
        "A" -> Role.DECK_A
        "B" -> Role.DECK_B
        "C" -> Role.DECK_C
        "D" -> Role.DECK_D
        else -> throw IllegalArgumentException("unknown deck \"$name\" (A to D)")
    }

    /**
     * A control's base code and how many members it has: `cue` is one control, `hotCue` has eight,
     * picked by an index.
     */
    private class Entry(val code: Int, val size: Int = 1)

    /** A deck's controls, the same codes on every deck. */
    private val deck: Map<String, Entry> = mapOf(
        "play" to Entry(1),
        "cue" to Entry(2),
        "jog" to Entry(3),
        "jogTouch" to Entry(4),
        "jogBend" to Entry(8),
        "tempo" to Entry(5),
        "tempoRange" to Entry(10),
        "sync" to Entry(6),
        "seek" to Entry(7),
        "keyShift" to Entry(9),
        "hotCue" to Entry(16, 8),
        "hotCueClear" to Entry(24, 8),
        "loopPad" to Entry(32, Control.LOOP_BEATS.size),
        "borrow" to Entry(40, 8),
        "giveBack" to Entry(48, 8),
        "copyOn" to Entry(104, 8),
        "playing" to Entry(64),
        "syncOn" to Entry(65),
        "stems" to Entry(66),
        "hotCueAt" to Entry(80, 8),
        "loop" to Entry(88),
        "loopStart" to Entry(89),
        "borrowed" to Entry(96, 8),
        "stemLoad" to Entry(72, 8),
    )

    /** The mixer's own controls. */
    private val mixer: Map<String, Entry> = mapOf(
        "crossfader" to Entry(1),
        "mainLevel" to Entry(4),
    )

    /** A channel's controls, offset by the deck's channel base. */
    private val channel: Map<String, Entry> = mapOf(
        "volume" to Entry(0),
        "eqHigh" to Entry(1),
        "eqMid" to Entry(2),
        "eqLow" to Entry(3),
        "filter" to Entry(4),
        "cueOn" to Entry(5),
        "stem" to Entry(8, 8),
    )

    /** A control id from its name and, where the entry has one, the member it means. */
    fun resolve(name: String, index: Int = 0, repeat: Int = 0): Int {
        val parts = name.split(".")
        /**
         * There are three forms: "mixer.<control>", "mixer.<deck>.<channel>" and
         * "<deck>.<control>". Anything else throws.
         */
        val (role, entry) = when {
            // mixer.<control>, the mixer's own
            parts.size == 2 && parts[0] == "mixer" ->
                Role.MIXER to mixer[parts[1]]?.let { Entry(it.code, it.size) }
            // mixer.<deck>.<channel>, so the controller picks a channel the way it picks a deck
            parts.size == 3 && parts[0] == "mixer" -> {
                // Channel entries are relative to the deck's channel base, so "mixer.B.eqLow"
                // resolves to the mixer role with code Control.channel(DECK_B) + 3.
                val base = Control.channel(deck(parts[1]))
                Role.MIXER to channel[parts[2]]?.let { Entry(base + it.code, it.size) }
            }
            else -> {
                // This also rejects a bare name and four-part mixer names, which match neither
                // branch above.
                if (parts.size != 2) throw IllegalArgumentException("bad control name \"$name\"")
                deck(parts[0]) to deck[parts[1]]
            }
        }
        /**
         * A known role with an unknown control name ends here.
         */
        entry ?: throw IllegalArgumentException("unknown control \"$name\"")
        // a multi-member entry is picked by index + repeat; an unchecked index would run into
        // the control ids that follow it
        val member = if (entry.size > 1) index + repeat else index
        /**
         * For a single-member control, repeat is ignored and index must be 0. For "hotCue", index
         * 2 with repeat 3 gives member 5 and code 21. Index 6 with repeat 3 gives 9, which throws.
         */
        if (member !in 0 until entry.size) {
            throw IllegalArgumentException("index $member out of range for \"$name\" (0..${entry.size - 1})")
        }
        /**
         * For example, "A.hotCue" with index 2 becomes Control.id(DECK_A, 18).
         */
        return Control.id(role, entry.code + member)
    }
}
