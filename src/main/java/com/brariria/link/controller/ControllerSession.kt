package com.brariria.link.controller

import com.brariria.link.Control
import com.brariria.link.Role
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A connected controller. Backend-neutral: feed it MIDI, read back events and
 * the bytes it wants sent. Everything hardware-shaped lives in the
 * [ControllerMapping]; everything DJ-shaped lives in [Control].
 *
 * @param settleMicros how long a fader must rest before its last [pending]
 *   value is sent again, reliably.
 */
class ControllerSession(
    val mapping: ControllerMapping,
    private val settleMicros: Long = 150_000,
) {
    private val parser = MidiParser()
    private val byKey = HashMap<Int, MutableList<InputBinding>>()

    /** Engine state, as best the bridge knows it: control id to value. */
    private val state = HashMap<Int, Float>()

    /** The pad mode each deck is in, as far as we know. */
    private val modes = HashMap<Role, String>()

    /**
     * Which mode each deck's pads were last heard in. The lamps light the
     * notes of that mode.
     */
    private val firmware = HashMap<Role, String>()

    /** The binding of each pad slot in each mode. */
    private val padInputs = HashMap<PadKey, InputBinding>()

    /** The note each LED must be lit on in each mode. */
    private val padNotes = HashMap<PadKey, Int>()

    /** Every note a pad slot uses, in any mode. */
    private val slotNotes = HashMap<Triple<Role, Int, Int>, MutableSet<Int>>()

    /** Pads that are some mode's note, whether or not they are lit just now. */
    private val padKeys = HashSet<Int>()

    /** Which binding each pad press fired, so its release undoes that one. */
    private val padPressed = HashMap<Pair<Role, Int>, InputBinding>()

    private val shiftKeys = HashSet<Int>()

    /** Pending MSB of each 14-bit pair, by control key. */
    private val msb = HashMap<Int, Int>()

    /** Press actions currently held on the engine, so they can be released. */
    private val held = HashSet<Int>()

    /** Which engine control each held key is pressing. */
    private val heldBy = HashMap<Int, Int>()

    /** The last value sent to each LED, by status-data1 key. */
    private val ledSent = HashMap<Int, Int>()

    /** The last meter level sent, by status-data1 key. */
    private val meterSent = HashMap<Int, Int>()

    private val pickups = HashMap<Int, Pickup>()

    /** What each physical control last sent, by control id. */
    private val lastSent = HashMap<Int, Float>()

    /** When it was sent, by control id. */
    private val lastSentAt = HashMap<Int, Long>()

    /** Fader values waiting to settle and when they were sent, by control id. */
    private val pending = LinkedHashMap<Int, Pair<Float, Long>>()

    /** Encoder ticks that did not yet add up to a detent, by key. */
    private val browseTicks = HashMap<Int, Int>()

    /**
     * For any now at or above zero, now minus Long.MIN_VALUE overflows to a negative number, so no
     * keep-alive goes out until connect sets this.
     */
    private var lastKeepAlive = Long.MIN_VALUE
    /**
     * Long.MIN_VALUE means no quiet window before connect.
     */
    private var quietUntil = Long.MIN_VALUE

    /** The deck the Echo actions reach, chosen by the Channel buttons; null means both. */
    private var echoDeck: Role? = null

    /**
     * Where the Echo level knob last was, so a channel change starts its
     * pickup from there.
     */
    private var echoKnob: Float? = null

    init {
        for (binding in mapping.inputs) {
            // A 14-bit binding is filed under both its MSB and LSB keys.
            byKey.getOrPut(key(binding.status, binding.data1)) { mutableListOf() }.add(binding)
            binding.lsb?.let { byKey.getOrPut(key(binding.status, it)) { mutableListOf() }.add(binding) }

            // Remember which binding answers each pad slot in each mode, and
            // which note the LEDs of that mode must light.
            binding.pads?.let { pad ->
                val padKey = PadKey(pad.deck, pad.mode, binding.status, pad.index)
                // The first binding in mapping order owns a slot. LED targets below only add notes
                // for slots no input named.
                padInputs.putIfAbsent(padKey, binding)
                padNotes.putIfAbsent(padKey, binding.data1)
            }
        }
        for (target in mapping.leds) {
            target.pads?.let { pad ->
                padNotes.putIfAbsent(PadKey(pad.deck, pad.mode, target.status, pad.index), target.data1)
            }
        }
        for ((padKey, note) in padNotes) {
            slotNotes.getOrPut(Triple(padKey.deck, padKey.status, padKey.index)) { linkedSetOf() }.add(note)
            padKeys.add(key(padKey.status, note))
        }
        // connect() may replace this from the engine's shared mode control.
        for (deck in DECKS) mapping.defaultPadMode?.let { modes[deck] = it }
    }

    /**
     * The controller was connected: take in the engine's values and return
     * the bytes that set it up, every LED and meter included.
     */
    fun connect(values: Map<Int, Float>, now: Long): List<ByteArray> {
        // Cleared so the diff in leds() resends every LED.
        ledSent.clear(); meterSent.clear()
        lastKeepAlive = now
        quietUntil = now + CONNECT_QUIET_MICROS

        state.putAll(values)
        // Take each deck's pad mode from the shared mode control, when it names one.
        for (deck in DECKS) shared(deck)?.let { modes[deck] = it }
        // Copies keep the mapping's arrays out of the caller's hands. Setup bytes go first, then
        // LEDs, then every meter at zero.
        val entry = mapping.onConnect.map { it.copyOf() } + leds()
        return entry + mapping.meters.map { meter ->
            msg(meter.status, meter.data1, 0).also { meterSent[key(meter.status, meter.data1)] = 0 }
        }
    }

    /** The bytes to send before letting go: put the controller back as found. */
    fun disconnect(): List<ByteArray> {
        // The first message per key wins: the mapping's off value, then 0 for other lit notes,
        // then meters.
        val out = LinkedHashMap<Int, ByteArray>()
        for (target in mapping.leds) out.getOrPut(key(target.status, target.data1)) { msg(target.status, target.data1, target.off) }
        // The packed key gives back status in its high byte and data1 in its low byte. Lit notes
        // that no target names are sent 0.
        for ((k, value) in ledSent) if (value != 0) out.getOrPut(k) { msg(k ushr 8, k and 0xFF, 0) }
        for (meter in mapping.meters) out.getOrPut(key(meter.status, meter.data1)) { msg(meter.status, meter.data1, 0) }
        ledSent.clear(); meterSent.clear()
        return out.values.toList()
    }

    /**
     * Let go of everything the controller is pressing, so that the engine is
     * not left holding it.
     */
    fun release(at: Long): List<ControllerEvent.Input> {
        // held and heldBy can name the same control, and distinct sends its release once.
        val out = (held + heldBy.values)
            .distinct()
            .map { ControllerEvent.Input(it, 0f, reliable = true, at = at) }
        // Pad presses are forgotten too, so a later release fires no stale binding.
        held.clear(); heldBy.clear(); padPressed.clear(); shiftKeys.clear()
        pending.clear(); browseTicks.clear()
        return out
    }

    fun feed(bytes: ByteArray, offset: Int = 0, count: Int = bytes.size - offset, at: Long): ControllerOutput {
        val events = ArrayList<ControllerEvent>()
        val midi = ArrayList<ByteArray>()
        parser.feed(bytes, offset, count) { handle(it, at, events, midi) }
        return ControllerOutput(events, midi)
    }

    /**
     * The engine said what it now holds. Update the pickups and report the
     * LEDs that describe the new state.
     */
    fun sync(values: Map<Int, Float>, now: Long): List<ByteArray> {
        for ((id, value) in values) {
            // Unchanged values are skipped, so only a real change can disengage a pickup.
            if (state[id] == value) continue
            state[id] = value

            // A deck's PAD_MODE control is its shared pad mode: follow it.
            val deck = Control.section(id)?.takeIf { it in DECKS && Control.code(id) == Control.PAD_MODE }
            deck?.let { shared(it)?.let { current -> modes[deck] = current } }

            val pickup = pickups[id] ?: continue
            val sent = lastSent[id]
            // A change arriving within ECHO_MICROS of our own send is taken as its echo and keeps
            // the pickup. For example, sent at 1,000,000 and reported at 1,300,000 is an echo.
            val echo = lastSentAt[id]?.let { now - it < ECHO_MICROS } ?: false
            // The engine moved away from what we sent: the knob has to pick
            // the control up again.
            if (pickup.engaged && !echo && (sent == null || abs(sent - value) > EPSILON)) pickup.engaged = false
        }
        return leds()
    }

    /** The engine's meter changed. Move the needles. */
    fun meter(deck: Role, level: Float): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        for (meter in mapping.meters.filter { it.deck == deck }) {
            // A level of 0.5 with max 127 gives 63.5, which rounds to 64. Levels outside 0..1 are
            // clamped first.
            val value = (level.coerceIn(0f, 1f) * meter.max).roundToInt()
            // put returns the previous value, and an equal one means nothing to send.
            if (meterSent.put(key(meter.status, meter.data1), value) == value) continue
            out += msg(meter.status, meter.data1, value)
        }
        return out
    }

    /** The load animation bytes for a track loaded on [deck]; empty when there are none. */
    fun trackLoaded(deck: Role): List<ByteArray> =
        mapping.loadAnimations
            .filter { it.deck == deck }
            .map { it.bytes.copyOf() }

    /** Time passes. Settles fader edits and sends the keep-alive. */
    fun tick(now: Long): ControllerOutput {
        val events = ArrayList<ControllerEvent>()
        val it = pending.entries.iterator()
        while (it.hasNext()) {
            val (control, edit) = it.next()
            // With settleMicros at 150,000, an edit at 1,000,000 still waits at a tick of
            // 1,100,000. The resend carries the edit's time, not now.
            if (now - edit.second < settleMicros) continue
            // The fader has rested: send its last value again, reliably.
            events.add(ControllerEvent.Input(control, edit.first, reliable = true, at = edit.second))
            it.remove()
        }

        val midi = ArrayList<ByteArray>()
        mapping.keepAlive?.let { ping ->
            if (mapping.keepAliveEveryMs > 0 && now - lastKeepAlive >= mapping.keepAliveEveryMs * 1_000) {
                lastKeepAlive = now
                midi += ping.copyOf()
            }
        }
        return ControllerOutput(events, midi)
    }

    /** The pad mode the deck is in, as far as we know. */
    fun padMode(deck: Role): String? = modes[deck]

    /**
     * The pad mode the deck's shared mode control (PAD_MODE) names in [state], or
     * null when it names none of [SHARED_MODES].
     */
    private fun shared(deck: Role): String? =
        state[Control.id(deck, Control.PAD_MODE)]?.toInt()?.let(SHARED_MODES::getOrNull)

    /**
     * The bindings that answer a message on this key. Bindings without a pad
     * slot always answer; a pad binding answers for the mode its deck is in,
     * and a release answers with what its press fired.
     *
     * When every pad binding heard here is of one deck and mode, that is the
     * mode the controller's pads are in, and the lamps follow it.
     */
    private fun targets(
        k: Int,
        data2: Int,
        bindings: List<InputBinding>,
        midi: MutableList<ByteArray>,
    ): Collection<InputBinding> {
        val answers = LinkedHashSet<InputBinding>()
        // The first pad slot heard on this key, and whether others disagree with it.
        var heard: PadSlot? = null
        var ambiguous = false
        for (binding in bindings) {
            val pad = binding.pads
            if (pad == null) {
                answers.add(binding)
                continue
            }

            heard?.let {
                if (it.mode != pad.mode || it.deck != pad.deck) ambiguous = true
            } ?: run { heard = pad }

            if (data2 == 0) {
                // Answer with what the press answered with, whether or not the
                // mode has moved on since.
                val pressedWith = padPressed.remove(pad.deck to pad.index)
                if (pressedWith != null) answers.add(pressedWith)
                else if (modes[pad.deck] == pad.mode) answers.add(binding)
                continue
            }

            // A press answers for the mode its deck is in.
            val bound = if (modes[pad.deck] == pad.mode) binding else null
                ?: padInputs[PadKey(pad.deck, modes[pad.deck] ?: pad.mode, binding.status, pad.index)]
            bound?.let {
                answers.add(it)
                // Keyed by deck and slot index only, so the release finds this binding on any
                // status that carries the same slot.
                padPressed[pad.deck to pad.index] = it
            }
        }

        heard?.let { pad ->
            if (!ambiguous && firmware[pad.deck] != pad.mode) {
                firmware[pad.deck] = pad.mode
                midi += leds()
            }
        }
        return answers
    }

    private fun handle(
        m: MidiMessage,
        at: Long,
        events: MutableList<ControllerEvent>,
        midi: MutableList<ByteArray>,
    ) {
        val k = key(m.status, m.data1)
        // Read before this message's bindings act, so a shift press does not shift its own key.
        val shift = shiftKeys.isNotEmpty()
        val answers = byKey[k] ?: return

        for (binding in targets(k, m.data2, answers, midi)) {
            when {
                // Any other layer answers whether shift is held or not.
                binding.layer == Layer.PLAIN && shift -> continue
                binding.layer == Layer.SHIFTED && !shift -> continue
            }
            // Bindings tied to a pad mode answer only in that mode.
            val padMode = binding.padMode
            if (padMode != null && modes[padMode.first] != padMode.second) continue

            // 14-bit continuous: the MSB arrives first, the LSB completes it.
            val raw: Int
            val max: Int
            if (binding.lsb != null) {
                if (m.data1 == binding.data1) {
                    msb[k] = m.data2
                    continue
                }
                // The MSB is stored under the MSB's key. An LSB with no MSB before it is dropped.
                // A stored MSB stays, so later LSB-only messages reuse it. For example, hi 64 and
                // lo 0 give 8192 of 16383.
                val hi = msb[key(binding.status, binding.data1)] ?: continue
                raw = (hi shl 7) or m.data2
                max = 16383
            } else {
                raw = m.data2
                max = 127
            }

            act(binding, k, raw, max, at, events, midi)
        }
    }

    private fun act(
        binding: InputBinding, k: Int, raw: Int, max: Int, at: Long,
        events: MutableList<ControllerEvent>, midi: MutableList<ByteArray>,
    ) {
        // For a 14-bit value, only both bytes at zero count as released.
        val pressed = raw > 0
        when (val a = binding.action) {
            is InputAction.Press -> {
                if (pressed) {
                    // A control already held is not pressed again.
                    if (!a.releaseOnly && held.add(a.control)) send(events, at, a.control, 1f, true)
                } else if (held.remove(a.control)) {
                    send(events, at, a.control, 0f, true)
                }
            }

            is InputAction.Toggle -> {
                if (pressed) {
                    // An unreported control counts as off, so the first toggle sends 1. State is
                    // set locally so quick repeats alternate before sync arrives.
                    val next = if ((state[a.control] ?: 0f) >= 0.5f) 0f else 1f
                    state[a.control] = next
                    send(events, at, a.control, next, true)
                }
            }

            is InputAction.SetValue -> {
                if (pressed) {
                    state[a.control] = a.value
                    send(events, at, a.control, a.value, true)
                }
            }

            is InputAction.Step -> {
                if (pressed) {
                    val next = Control.clamp(a.control, (state[a.control] ?: 0f) + a.delta)
                    state[a.control] = next
                    send(events, at, a.control, next, true)
                }
            }

            is InputAction.Fader -> {
                val position = if (a.centre) {
                    val mid = (max + 1) / 2
                    // Split at the detent so both halves reach ±1. With max 127 and mid 64, raw 0
                    // gives -1, raw 64 gives 0 and raw 127 gives 63/63 = 1.
                    if (raw <= mid) (raw - mid).toFloat() / mid else (raw - mid).toFloat() / (max - mid)
                } else {
                    (raw.toFloat() / max) * 2f - 1f
                }
                // Maps -1..1 onto lo..hi. With lo 0 and hi 1, position 0 gives 0.5.
                val value = a.lo + (position + 1f) / 2f * (a.hi - a.lo)

                // Right after connecting nothing is sent, but the pickup still
                // records where the knob stands.
                if (at < quietUntil) {
                    if (a.pickup) pickedUp(a, value)
                    return
                }

                if (a.pickup && !pickedUp(a, value)) return
                if (lastSent[a.control] == value) return
                send(events, at, a.control, value, reliable = false)
                // The unreliable step is followed, once the fader rests, by a reliable resend from
                // tick().
                pending[a.control] = value to at
            }

            is InputAction.Jog -> {
                val ticks = ticks(raw, a.encoding)
                if (ticks != 0) {
                    val turn = ticks.toFloat() / mapping.jogTicksPerTurn
                    send(events, at, a.control, turn * a.scale, reliable = false)
                }
            }

            is InputAction.Browse -> {
                val total = (browseTicks[k] ?: 0) + ticks(raw, a.encoding)
                val steps = total / a.ticksPerStep
                // The remainder is carried. With ticksPerStep 4, a total of 6 gives 1 step and
                // keeps 2. A total of -6 gives -1 and keeps -2, since the division truncates
                // toward zero.
                browseTicks[k] = total - steps * a.ticksPerStep
                if (steps != 0) events.add(ControllerEvent.Browse(steps * a.scale))
            }

            is InputAction.BrowsePress -> if (pressed) events.add(ControllerEvent.BrowsePress(a.back))
            is InputAction.Load -> if (pressed) events.add(ControllerEvent.Load(a.deck))
            is InputAction.BeatJump -> if (pressed) events.add(ControllerEvent.BeatJump(a.deck, a.beats))

            is InputAction.LoopBeats -> pressComputed(pressed, k, events, at,
                loopPad(a.deck, a.beats))

            is InputAction.LoopPad -> pressComputed(pressed, k, events, at,
                Control.id(a.deck, Control.loopPad(a.index, shortLoops(a.deck) != a.other).first))

            is InputAction.LoopHalve -> pressComputed(pressed, k, events, at,
                loopLength(a.deck)?.let { held -> loopPad(a.deck, Control.LOOP_LENGTHS.lastOrNull { it < held }) })

            is InputAction.LoopDouble -> pressComputed(pressed, k, events, at,
                loopLength(a.deck)?.let { held -> loopPad(a.deck, Control.LOOP_LENGTHS.firstOrNull { it > held }) })

            is InputAction.LoopExit -> pressComputed(pressed, k, events, at,
                loopLength(a.deck)?.let { loopPad(a.deck, it) })

            is InputAction.Mode -> if (pressed) {
                firmware[a.deck] = a.mode
                modes[a.deck] = a.mode
                // Tell the engine the shared mode as well, when it is one of them.
                val control = Control.id(a.deck, Control.PAD_MODE)
                // Only the shared modes reach the engine, and only when they change its value.
                SHARED_MODES.indexOf(a.mode).takeIf { it >= 0 && state[control] != it.toFloat() }?.let {
                    state[control] = it.toFloat()
                    send(events, at, control, it.toFloat(), reliable = true)
                }
                midi += leds()
            }

            is InputAction.EchoChannel -> {
                val was = echoDeck
                // A press chooses the deck. Only the release of that same deck's button returns to
                // both.
                if (pressed) echoDeck = a.deck
                else if (echoDeck == a.deck) echoDeck = null
                // The levels change hands: the knob has to pick them up again.
                if (echoDeck != was) {
                    // Both decks' levels get a fresh, unengaged pickup that starts from the knob's
                    // last position, so a crossing can be detected on the first move.
                    for (deck in DECKS) pickups[Control.echo(deck, Control.ECHO_LEVEL)] = Pickup(engaged = false, lastPhysical = echoKnob)
                    midi += leds()
                }
            }

            is InputAction.EchoOnOff -> if (pressed) {
                // A deck named by the button becomes the echo deck; without
                // one, only a chosen deck A is kept.
                echoDeck = a.deck ?: echoDeck?.takeIf { it == Role.DECK_A }
                val ons = echoDecks().map { Control.echo(it, Control.ECHO_ON) }
                // If Echo is on at any reached deck, all reached decks are switched off, otherwise
                // all are switched on.
                val value = if (ons.any { (state[it] ?: 0f) >= 0.5f }) 0f else 1f
                for (on in ons) {
                    state[on] = value
                    send(events, at, on, value, reliable = true)
                }
                midi += leds()
            }

            InputAction.EchoOff -> if (pressed) {
                for (deck in DECKS) {
                    val on = Control.echo(deck, Control.ECHO_ON)
                    state[on] = 0f
                    send(events, at, on, 0f, reliable = true)
                }
                midi += leds()
            }

            is InputAction.EchoLength -> if (pressed) {
                for (deck in echoDecks()) {
                    val length = Control.echo(deck, Control.ECHO_LENGTH)
                    // A length the engine has not reported counts as ECHO_START_LENGTH.
                    val next = Control.clamp(length, (state[length] ?: Control.ECHO_START_LENGTH.toFloat()) + a.delta)
                    state[length] = next
                    send(events, at, length, next, reliable = true)
                }
            }

            InputAction.EchoLevel -> {
                val value = raw.toFloat() / max
                echoKnob = value
                // Every level the knob reaches follows it, picked up against the first.
                val levels = echoDecks().map { Control.echo(it, Control.ECHO_LEVEL) }
                // Pickup is judged against the first reached level only, and its state is kept
                // under that control's id. The other levels follow once it engages.
                val carry = InputAction.Fader(levels.first(), 0f, 1f, centre = false, pickup = true)
                if (at < quietUntil) { pickedUp(carry, value); return }
                if (!pickedUp(carry, value)) return
                for (level in levels) {
                    // A level already sent at this value is left alone.
                    if (lastSent[level] == value) continue
                    send(events, at, level, value, reliable = false)
                    pending[level] = value to at
                }
            }

            InputAction.Shift -> {
                if (pressed) shiftKeys.add(k) else {
                    shiftKeys.remove(k)
                    // Leftover encoder ticks are dropped when the last shift key lifts, so they do
                    // not carry across layers.
                    if (shiftKeys.isEmpty()) browseTicks.clear()
                }
            }

            is InputAction.Unmapped -> {}
        }
    }

    /** Has the knob caught the control? While it has not, it is where it was. */
    private fun pickedUp(a: InputAction.Fader, value: Float): Boolean {
        // With no engine value there is nothing to catch, and no pickup is created.
        val current = state[a.control] ?: return true // nothing to pick up
        val pickup = pickups.getOrPut(a.control) { Pickup() }
        // The last position is updated even when already engaged, so crossing detection starts
        // from where the knob really is.
        val previous = pickup.lastPhysical
        pickup.lastPhysical = value
        if (pickup.engaged) return true

        // The window scales with the range. Over 0..1 the knob must be within 0.02, over -1..1
        // within 0.04.
        val close = abs(value - current) <= PICKUP_WINDOW * abs(a.hi - a.lo)
        // A product at or below zero means the previous and new positions lie on opposite sides of
        // the engine value, or on it. For example, 0.3 then 0.7 around 0.5 gives -0.04.
        val crossed = previous != null && (previous - current) * (value - current) <= 0f
        if (close || crossed) pickup.engaged = true
        return pickup.engaged
    }

    /** The decks an Echo action reaches: the one the Channel chose, or both. */
    private fun echoDecks(): List<Role> = echoDeck?.let(::listOf) ?: DECKS

    /** The deck's current loop length (LOOP), when it is positive. */
    private fun loopLength(deck: Role): Float? =
        state[Control.id(deck, Control.LOOP)]?.takeIf { it > 0f }

    /** The control of the deck's loop pad for [beats], or null when there is none. */
    private fun loopPad(deck: Role, beats: Float?): Int? =
        beats?.let(Control::loopPadFor)?.let { Control.id(deck, it) }

    /** Whether the deck's short loops control (LOOP_RANGE) is on. */
    private fun shortLoops(deck: Role): Boolean = Control.shortLoops(deck, state)

    private fun ticks(raw: Int, encoding: Encoding): Int = when (encoding) {
        Encoding.OFFSET64 -> raw - 64
        // Two's complement, so 127 is -1 and 1 is 1. For OFFSET64, 62 is -2.
        Encoding.TWOS -> if (raw < 64) raw else raw - 128
    }

    /** The bytes that turn pads on and off, diffed against what was sent. */
    private fun leds(): List<ByteArray> {
        val want = LinkedHashMap<Int, Int>()

        for (target in mapping.leds) {
            // A pad LED lights the note of the mode the pads were last heard
            // in, else every note its slot uses in any mode.
            val keys = if (target.pads == null) {
                listOf(key(target.status, target.data1))
            } else {
                // A pad LED takes part only while its mode is the deck's mode.
                if (modes[target.pads.deck] != target.pads.mode) continue
                val sounding = firmware[target.pads.deck]
                    ?.let { listOfNotNull(padNotes[PadKey(target.pads.deck, it, target.status, target.pads.index)]) }
                    ?: slotNotes[Triple(target.pads.deck, target.status, target.pads.index)].orEmpty()
                sounding.map { key(target.status, it) }
            }

            val value = when (val t = target.test) {
                is LedTest.On -> state[t.control].let { (it ?: 0f) != 0f }
                is LedTest.Off -> state[t.control].let { (it ?: 0f) == 0f }
                // A control the engine has not reported is not set.
                is LedTest.Set -> state[t.control].let { (it ?: -1f) >= 0f }
                is LedTest.Equals -> state[t.control] == t.value
                is LedTest.Mode -> modes[t.deck] == t.mode
                // Lit when Echo is on at any deck it reaches.
                LedTest.Echo -> echoDecks().any { (state[Control.echo(it, Control.ECHO_ON)] ?: 0f) >= 0.5f }
                // Lit on the pad whose length the loop has.
                is LedTest.LoopPad ->
                    state[Control.id(t.deck, Control.LOOP)] ==
                        Control.loopPad(t.index, shortLoops(t.deck) != t.other).second
            }
            // A lit value wins. A later target's off never overwrites an on for the same note, but
            // a later on replaces an earlier off.
            for (note in keys) if (value) want[note] = target.on else if (!want.containsKey(note)) want[note] = target.off
        }

        // Switch off pad notes that no rule lights now, if they were lit.
        for (k in padKeys) if (k !in want && (ledSent[k] ?: 0) != 0) want[k] = 0

        // Send only what changed.
        return want.mapNotNull { (k, value) ->
            if (ledSent.put(k, value) == value) null
            else msg(k ushr 8, k and 0xFF, value)
        }
    }

    /**
     * Status in the high byte, data1 in the low. For example, 0x90 and 0x24 give 0x9024.
     */
    private fun key(status: Int, data1: Int) = (status shl 8) or data1
    private fun msg(status: Int, data1: Int, data2: Int) = byteArrayOf(status.toByte(), data1.toByte(), data2.toByte())

    /**
     * @param reliable false for one step of a continuous motion, which a later
     * step may replace.
     */
    private fun send(events: MutableList<ControllerEvent>, at: Long, control: Int, value: Float, reliable: Boolean) {
        // Every send records its value and time for sync's echo check and for fader
        // de-duplication.
        events.add(ControllerEvent.Input(control, value, reliable, at))
        lastSent[control] = value
        lastSentAt[control] = at
    }

    /**
     * Press or release a computed control: a null command means nothing lands
     * here, and nothing is held either. A release goes to what the press reached.
     */
    private fun pressComputed(
        pressed: Boolean, k: Int, events: MutableList<ControllerEvent>, at: Long, command: Int?,
    ) {
        if (pressed) {
            command ?: return
            // Keyed by the input key, so the release reaches the control the press did even if
            // loop state changed since. A null command holds nothing, and its release sends
            // nothing.
            heldBy[k] = command
            send(events, at, command, 1f, reliable = true)
        } else {
            heldBy.remove(k)?.let { send(events, at, it, 0f, reliable = true) }
        }
    }

    /** A pad slot in one mode. */
    private data class PadKey(val deck: Role, val mode: String, val status: Int, val index: Int)

    private companion object {
        val DECKS = listOf(Role.DECK_A, Role.DECK_B)
        /**
         * A mode's index here is the value of the deck's PAD_MODE control.
         */
        val SHARED_MODES = listOf("hotCue", "beatLoop")

        /** How long after our own send a change from the engine counts as its echo. */
        const val ECHO_MICROS = 500_000L

        /**
         * How long after connecting the controller's faders are not sent;
         * their positions are only recorded for pickup.
         */
        const val CONNECT_QUIET_MICROS = 500_000L

        /** How far the engine's value may differ from what we sent and still be ours. */
        const val EPSILON = 0.01f

        /** How close to the control, as a fraction of its range, a knob picks it up. */
        const val PICKUP_WINDOW = 0.02f
    }

    private class Pickup(
        var engaged: Boolean = false,
        var lastPhysical: Float? = null,
    )
}
