package com.brariria.link

/**
 * The current value of every control address, seeded with its default state.
 *
 * [apply] holds the rules for how an interaction changes that state and returns only
 * the changes it actually made.
 */
class SetState(autoGain: Boolean = true) {
    private val values = HashMap<Int, Float>()

    /**
     * The seeds also decide which addresses are known: isSettable requires the id to be present,
     * so an address not seeded here can't be set through apply.
     */
    init {
        for (d in Role.DECKS) {
            values[Control.id(d, Control.PLAYING)] = 0f
            values[Control.id(d, Control.SYNC_ON)] = 0f
            values[Control.id(d, Control.FOLLOWING)] = 0f
            values[Control.id(d, Control.LEADING)] = 0f
            values[Control.id(d, Control.TEMPO)] = 0f
            values[Control.id(d, Control.TEMPO_RANGE)] = 0f
            values[Control.id(d, Control.PAD_MODE)] = 0f
            values[Control.id(d, Control.LOOP_RANGE)] = 0f
            values[Control.id(d, Control.KEY_SHIFT)] = 0f
            values[Control.id(d, Control.STEMS)] = 0f
            values[Control.id(d, Control.LOOP)] = 0f
            values[Control.id(d, Control.LOOP_START)] = 0f
            for (s in 0 until Control.HOT_CUES) values[Control.id(d, Control.HOT_CUE_AT + s)] = -1f
            for (p in 0 until Control.MAX_STEMS) values[Control.id(d, Control.STEM_LOAD + p)] = 0f
            for (s in 0 until Control.MAX_STEMS) values[Control.id(d, Control.BORROWED + s)] = 0f
            for (s in 0 until Control.MAX_STEMS) values[Control.id(d, Control.COPY_ON + s)] = 1f
            for (s in 0 until Control.MAX_STEMS) values[Control.id(d, Control.COPY_LEVEL + s)] = 1f
            for (s in 0 until Control.MAX_STEMS) values[Control.id(Role.MIXER, Control.stemLevel(d, s))] = 1f
        }
        values[Control.id(Role.MIXER, Control.MAIN_LEVEL)] = 1f
        values[Control.id(Role.BEAT_FX, Control.FX_ACTIVE)] = 0f // no effect selected yet
        values[Control.id(Role.BEAT_FX, Control.FX_LENGTH)] = BeatFx.START_LENGTH.toFloat()
        values[Control.id(Role.BEAT_FX, Control.FX_HOLD)] = 1f
        for (d in Role.DECKS) values[Control.fxDeck(d)] = 1f
        // With autoGain off, these addresses are not seeded here, so isSettable rejects them.
        if (autoGain) {
            values[Control.id(Role.MIXER, Control.AUTO_GAIN)] = 1f // auto-gain on
            for (ch in Role.DECKS.map { Control.channel(it) }) {
                values[Control.id(Role.MIXER, ch + Control.GAIN)] = 0f // gain
                values[Control.id(Role.MIXER, ch + Control.AUTO)] = 0f // gain calibration
            }
        }
        for (ch in Role.DECKS.map { Control.channel(it) }) {
            values[Control.id(Role.MIXER, ch + Control.VOLUME)] = 0.8f
            for (o in listOf(Control.EQ_HIGH, Control.EQ_MID, Control.EQ_LOW, Control.FILTER, Control.CUE_ON)) values[Control.id(Role.MIXER, ch + o)] = 0f
            for (c in 0 until Control.MAX_STEMS) values[Control.id(Role.MIXER, ch + Control.STEM + c)] = 1f
        }
        for (d in Role.DECKS) {
            values[Control.id(Role.MIXER, Control.xfAssign(d))] = Control.startSide(d)
            values[Control.echo(d, Control.ECHO_ON)] = 0f
            values[Control.echo(d, Control.ECHO_LENGTH)] = Control.ECHO_START_LENGTH.toFloat()
            values[Control.echo(d, Control.ECHO_LEVEL)] = Control.ECHO_START_LEVEL
        }
        values[Control.id(Role.MIXER, Control.CROSSFADER)] = -1f
        values[Control.id(Role.MIXER, Control.CHANNEL_B + Control.CUE_ON)] = 1f
    }

    /** The current value of an address (its seeded default until changed). */
    operator fun get(id: Int): Float? = values[id]

    /** A copy of every address with its current value. */
    fun snapshot(): Map<Int, Float> = HashMap(values)

    /** Set a value directly. */
    operator fun set(id: Int, value: Float) {
        // Skips clamping and every apply rule. It can also add an unseeded address, which then
        // passes the presence check in isSettable.
        values[id] = value
    }

    /** Apply one interaction and return the changes it made — empty when it changed nothing.
     *
     *  The rules:
     *   - deck PLAY / SYNC: a press toggles the deck's PLAYING / SYNC_ON flag;
     *   - beat-FX pads: the selection at FX_ACTIVE moves as [BeatFx.next] decides;
     *   - deck TEMPO doesn't move while the deck's FOLLOWING flag is on;
     *   - any other settable address takes the value when it differs from the current one;
     *   - mixer AUTO_GAIN: each channel's gain follows its calibration when on,
     *     and drops to 0 when off; all changed gains are returned too;
     *   - deck TEMPO_RANGE: the deck's TEMPO fader is rescaled to the new tempo span. */
    fun apply(id: Int, input: Float): List<Pair<Int, Float>> {
        // NaN never equals the stored value, so without this check it would count as a change and
        // be stored.
        if (input.isNaN()) return emptyList()
        val role = Control.section(id) ?: return emptyList()
        val value = Control.clamp(id, input)
        val code = Control.code(id)
        val changed: Pair<Int, Float>? = when {
            // Only a nonzero value (a press) toggles; a zero value (a release) falls through to
            // the branches below and changes nothing there.
            role.isDeck && code == Control.PLAY && value != 0f -> toggle(Control.id(role, Control.PLAYING))

            role.isDeck && code == Control.SYNC && value != 0f -> toggle(Control.id(role, Control.SYNC_ON))


            role == Role.BEAT_FX && Control.isFxPad(code) -> {
                val slot = code - Control.FX_PAD
                val selected = Control.id(Role.BEAT_FX, Control.FX_ACTIVE)
                // A missing selection reads as 0.
                val active = (values[selected] ?: 0f).toInt()
                val next = BeatFx.next(active, slot, value != 0f, values[Control.id(Role.BEAT_FX, Control.FX_HOLD)] != 0f)
                if (next != active) selected to next.toFloat() else null
            }

            // The deck's TEMPO fader is held while its FOLLOWING flag is on.
            role.isDeck && code == Control.TEMPO && values[Control.id(role, Control.FOLLOWING)] == 1f -> null
            // This branch must stay below the held-fader branch, since when takes the first match.
            // Setting the current value again returns an empty list.
            isSettable(id) -> if (values[id] != value) id to value else null
            else -> null
        }
        // The span the deck's TEMPO fader was set against, read before a new TEMPO_RANGE value is stored.
        val oldSpan = Control.tempoSpan(role, values)
        // Stored before the follow-ups because tempoSpan reads the new TEMPO_RANGE value from values.
        if (changed != null) values[changed.first] = changed.second
        // Runs only when AUTO_GAIN actually changed, so setting it to its current value leaves the
        // gains alone.
        if (changed != null && role == Role.MIXER && code == Control.AUTO_GAIN) {
            // Auto-gain on: every channel gain takes its calibration; off: back to 0.
            val gains = Role.DECKS.map { Control.channel(it) }.mapNotNull { ch ->
                val gain = Control.id(Role.MIXER, ch + Control.GAIN)
                // A missing calibration counts as 0.
                val want = if (value != 0f) values[Control.id(Role.MIXER, ch + Control.AUTO)] ?: 0f else 0f
                if (values[gain] != want) gain to want else null
            }
            for ((g, v) in gains) values[g] = v
            return listOf(changed) + gains
        }

        if (changed != null && role.isDeck && code == Control.TEMPO_RANGE) {
            val fader = Control.id(role, Control.TEMPO)
            val m = Control.tempoSpan(role, values)
            // The rate is kept: fader 0.5 moved from span 0.08 to m = 1 gives 0.5 × 0.08 / 1 = 0.04.
            val kept = ((values[fader] ?: 0f) * oldSpan / m).coerceIn(-1f, 1f)
            // The fader is reported only when the rescale actually moves it.
            if (kept != values[fader]) {
                values[fader] = kept
                return listOf(changed, fader to kept)
            }
        }
        return listOfNotNull(changed)
    }

    /** Whether a direct Set to this address can change state: the address must be known,
     *  neither momentary nor relative, not the beat-FX selection, and — outside the mixer —
     *  not one of the deck flags, stem loads, hot cues or borrowed addresses. */
    fun isSettable(id: Int): Boolean {
        val code = Control.code(id)
        return id in values
                && !Control.isMomentary(id) && !Control.isRelative(id)
                && !(Control.section(id) == Role.BEAT_FX && code == Control.FX_ACTIVE)
                && !(Control.section(id) != Role.MIXER && (code == Control.PLAYING || code == Control.SYNC_ON || code == Control.FOLLOWING || code == Control.LEADING || code == Control.STEMS || Control.isStemLoad(code)
                        || Control.isHotCueAt(code) || Control.isBorrowed(code) || code == Control.LOOP || code == Control.LOOP_START))
    }

    /**
     * Any nonzero value counts as on and a missing value as off, so the result is always exactly 0
     * or 1.
     */
    private fun toggle(id: Int): Pair<Int, Float> =
        id to (if ((values[id] ?: 0f) != 0f) 0f else 1f)
}
