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
        "play" to Entry(Control.PLAY),
        "cue" to Entry(Control.CUE),
        "jog" to Entry(Control.JOG),
        "jogTouch" to Entry(Control.JOG_TOUCH),
        "jogBend" to Entry(Control.JOG_BEND),
        "tempo" to Entry(Control.TEMPO),
        "tempoRange" to Entry(Control.TEMPO_RANGE),
        "sync" to Entry(Control.SYNC),
        "seek" to Entry(Control.SEEK),
        "keyShift" to Entry(Control.KEY_SHIFT),
        "hotCue" to Entry(Control.HOT_CUE, Control.HOT_CUES),
        "hotCueClear" to Entry(Control.HOT_CUE_CLEAR, Control.HOT_CUES),
        "loopPad" to Entry(Control.LOOP_PAD, Control.LOOP_BEATS.size),
        "borrow" to Entry(Control.BORROW, Control.MAX_STEMS),
        "giveBack" to Entry(Control.GIVE_BACK, Control.MAX_STEMS),
        "copyOn" to Entry(Control.COPY_ON, Control.MAX_STEMS),
        "playing" to Entry(Control.PLAYING),
        "syncOn" to Entry(Control.SYNC_ON),
        "stems" to Entry(Control.STEMS),
        "hotCueAt" to Entry(Control.HOT_CUE_AT, Control.HOT_CUES),
        "loop" to Entry(Control.LOOP),
        "loopStart" to Entry(Control.LOOP_START),
        "borrowed" to Entry(Control.BORROWED, Control.MAX_STEMS),
        "stemLoad" to Entry(Control.STEM_LOAD, Control.MAX_STEMS),
    )

    /** The mixer's own controls. */
    private val mixer: Map<String, Entry> = mapOf(
        "crossfader" to Entry(Control.CROSSFADER),
        "mainLevel" to Entry(Control.MAIN_LEVEL),
    )

    /** A channel's controls, offset by the deck's channel base. */
    private val channel: Map<String, Entry> = mapOf(
        "volume" to Entry(Control.VOLUME),
        "eqHigh" to Entry(Control.EQ_HIGH),
        "eqMid" to Entry(Control.EQ_MID),
        "eqLow" to Entry(Control.EQ_LOW),
        "filter" to Entry(Control.FILTER),
        "cueOn" to Entry(Control.CUE_ON),
        "stem" to Entry(Control.STEM, Control.MAX_STEMS),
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
                Role.MIXER to mixer[parts[1]]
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
