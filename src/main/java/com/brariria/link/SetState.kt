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
            values[Control.id(d, 0x40)] = 0f
            values[Control.id(d, 0x41)] = 0f
            values[Control.id(d, 0x43)] = 0f
            values[Control.id(d, 0x44)] = 0f
            values[Control.id(d, 0x05)] = 0f
            values[Control.id(d, 0x0A)] = 0f
            values[Control.id(d, 0x0B)] = 0f
            values[Control.id(d, 0x0D)] = 0f
            values[Control.id(d, 0x09)] = 0f
            values[Control.id(d, 0x42)] = 0f
            values[Control.id(d, 0x58)] = 0f
            values[Control.id(d, 0x59)] = 0f
            for (s in 0 until 8) values[Control.id(d, 0x50 + s)] = -1f
            for (p in 0 until 8) values[Control.id(d, 0x48 + p)] = 0f
            for (s in 0 until 8) values[Control.id(d, 0x60 + s)] = 0f
            for (s in 0 until 8) values[Control.id(d, 0x68 + s)] = 1f
            for (s in 0 until 8) values[Control.id(d, 0x70 + s)] = 1f
            for (s in 0 until 8) values[Control.id(Role.MIXER, Control.stemLevel(d, s))] = 1f
        }
        values[Control.id(Role.MIXER, 0x04)] = 1f
        values[Control.id(Role.BEAT_FX, 0x10)] = 0f // no effect selected yet
        values[Control.id(Role.BEAT_FX, 0x11)] = 2f
        values[Control.id(Role.BEAT_FX, 0x12)] = 1f
        for (d in Role.DECKS) values[Control.fxDeck(d)] = 1f
        // With autoGain off, these addresses are not seeded here, so isSettable rejects them.
        if (autoGain) {
            values[Control.id(Role.MIXER, 0x05)] = 1f // auto-gain on
            for (ch in Role.DECKS.map { Control.channel(it) }) {
                values[Control.id(Role.MIXER, ch + 6)] = 0f // gain
                values[Control.id(Role.MIXER, ch + 7)] = 0f // gain calibration
            }
        }
        for (ch in Role.DECKS.map { Control.channel(it) }) {
            values[Control.id(Role.MIXER, ch + 0)] = 0.8f
            for (o in listOf(1, 2, 3, 4, 5)) values[Control.id(Role.MIXER, ch + o)] = 0f
            for (c in 0 until 8) values[Control.id(Role.MIXER, ch + 8 + c)] = 1f
        }
        for (d in Role.DECKS) {
            values[Control.id(Role.MIXER, Control.xfAssign(d))] = Control.startSide(d)
            values[Control.echo(d, 0)] = 0f
            values[Control.echo(d, 1)] = 4f
            values[Control.echo(d, 2)] = 0.5f
        }
        values[Control.id(Role.MIXER, 0x01)] = -1f
        values[Control.id(Role.MIXER, 0x25)] = 1f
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
     *   - deck code 0x01 / 0x06: a press toggles the deck's 0x40 / 0x41 flag;
     *   - beat-FX pads: the selection at 0x10 moves as [BeatFx.next] decides;
     *   - deck 0x05 doesn't move while the deck's 0x43 flag is on;
     *   - any other settable address takes the value when it differs from the current one;
     *   - mixer 0x05 (auto-gain): each channel's gain follows its calibration when on,
     *     and drops to 0 when off; all changed gains are returned too;
     *   - deck 0x0A: the deck's 0x05 fader is rescaled to the new tempo span. */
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
            role.isDeck && code == 0x01 && value != 0f -> toggle(Control.id(role, 0x40))

            role.isDeck && code == 0x06 && value != 0f -> toggle(Control.id(role, 0x41))


            role == Role.BEAT_FX && Control.isFxPad(code) -> {
                val slot = code - 0x00
                val selected = Control.id(Role.BEAT_FX, 0x10)
                // A missing selection reads as 0.
                val now = (values[selected] ?: 0f).toInt()
                val next = BeatFx.next(now, slot, value != 0f, values[Control.id(Role.BEAT_FX, 0x12)] != 0f)
                if (next != now) selected to next.toFloat() else null
            }

            // The deck's 0x05 fader is held while its 0x43 flag is on.
            role.isDeck && code == 0x05 && values[Control.id(role, 0x43)] == 1f -> null
            // This branch must stay below the held-fader branch, since when takes the first match.
            // Setting the current value again returns an empty list.
            isSettable(id) -> if (values[id] != value) id to value else null
            else -> null
        }
        // The span the deck's 0x05 fader was set against, read before a new 0x0A value is stored.
        val oldSpan = Control.tempoSpan(role, values)
        // Stored before the follow-ups because tempoSpan reads the new 0x0A value from values.
        if (changed != null) values[changed.first] = changed.second
        // Runs only when 0x05 actually changed, so setting it to its current value leaves the
        // gains alone.
        if (changed != null && role == Role.MIXER && code == 0x05) {
            // Auto-gain on: every channel gain takes its calibration; off: back to 0.
            val gains = Role.DECKS.map { Control.channel(it) }.mapNotNull { ch ->
                val gain = Control.id(Role.MIXER, ch + 6)
                // A missing calibration counts as 0.
                val want = if (value != 0f) values[Control.id(Role.MIXER, ch + 7)] ?: 0f else 0f
                if (values[gain] != want) gain to want else null
            }
            for ((g, v) in gains) values[g] = v
            return listOf(changed) + gains
        }

        if (changed != null && role.isDeck && code == 0x0A) {
            val fader = Control.id(role, 0x05)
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
                && !(Control.section(id) == Role.BEAT_FX && code == 0x10)
                && !(Control.section(id) != Role.MIXER && (code == 0x40 || code == 0x41 || code == 0x43 || code == 0x44 || code == 0x42 || Control.isStemLoad(code)
                        || Control.isHotCueAt(code) || Control.isBorrowed(code) || code == 0x58 || code == 0x59))
    }

    /**
     * Any nonzero value counts as on and a missing value as off, so the result is always exactly 0
     * or 1.
     */
    private fun toggle(id: Int): Pair<Int, Float> =
        id to (if ((values[id] ?: 0f) != 0f) 0f else 1f)
}
