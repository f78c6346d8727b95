/*
 * Turns the JSON text of a controller mapping into a ControllerMapping, and refuses any document
 * of the wrong shape with an IllegalArgumentException. readMapping parses the text with Gson into
 * plain maps, lists, strings, doubles and booleans, then hands the root object to Reader.
 * Reader.mapping() reads the top-level fields and passes each inputs entry to input(), which calls
 * action() once per entry, and each leds entry to led(). A `count` field expands one entry into a
 * run of bindings on consecutive bytes. Errors raised deep inside are rethrown with the entry's
 * path in front, and duplicate input bindings are checked only after every input has been
 * expanded.
 */
package com.brariria.link.controller

import com.brariria.link.Control
import com.brariria.link.Role
import com.google.gson.Gson
import com.google.gson.JsonParseException

/** Loads a mapping document from its JSON text; a document that does not hold is refused with an [IllegalArgumentException]. */
fun readMapping(json: String): ControllerMapping {
    // Parse errors become null, so broken text, empty text and a root that is an array or a scalar
    // all end in the same "must be a JSON object" refusal.
    val root = try { Gson().fromJson(json, Any::class.java) } catch (e: JsonParseException) { null }
    @Suppress("UNCHECKED_CAST")
    return Reader(root as? Map<String, Any?> ?: throw IllegalArgumentException("a mapping must be a JSON object")).mapping()
}

/** A status or data byte in hex, for load errors. */
private fun hex(v: Int) = "0x%02X".format(v)

/**
 * Reads one parsed mapping document into a [ControllerMapping].
 *
 * A `to` is a control *name*, resolved to a typed int at load, so a
 * misspelling is a load error, and two inputs bound to one key are a load
 * error too.
 */
private class Reader(val root: Map<String, Any?>) {

    fun mapping(): ControllerMapping {
        // The id is read first so that the duplicate-binding error below can name the mapping.
        val id = str(root, "id")
        val match = obj(root, "match")
        val keepAlive = root["keepAlive"]?.let { asObj(it, "keepAlive") }
        // flatMapIndexed is used because one entry with a count may yield several bindings; the
        // index gives paths such as "inputs[4]".
        val inputs = list(root, "inputs").flatMapIndexed { i, b -> input(asObj(b, "inputs[$i]"), "inputs[$i]") }
        // Two inputs on one status, data byte, layer and pad page are refused;
        // bindings tied to a pad mode are not checked.
        val seen = HashMap<List<Any?>, String>()
        for (b in inputs) {
            // The data byte and, for a 14-bit input, the lsb byte are each claimed; a binding with
            // no lsb claims only its data byte.
            for (k in listOfNotNull(b.data1, b.lsb)) {
                // The pad page is part of the key, so the same bytes on different pad pages of one
                // layer may coexist.
                val key = listOf(b.status, k, b.layer, b.pads?.mode)
                if (b.padMode == null) {
                    // put returns the label already stored under the key, so a non-null result
                    // means a clash; for example, two entries on 0x90 0x0B in layer ANY with no
                    // pads fail with both labels named.
                    seen.put(key, b.label)?.let {
                        throw IllegalArgumentException("$id: ${hex(b.status)} ${hex(k)} is bound twice (${b.label}, $it)")
                    }
                }
            }
        }
        return ControllerMapping(
            id = id,
            productName = str(root, "name"),
            midiNames = list(match, "midiNames").map { it as? String ?: throw IllegalArgumentException("match.midiNames must be strings") },
            jogTicksPerTurn = root["jogTicksPerTurn"]?.let { int(it, "jogTicksPerTurn") } ?: throw IllegalArgumentException("missing jogTicksPerTurn"),
            onConnect = (root["onConnect"] as? List<*> ?: emptyList<Any?>()).map { bytes(it, "onConnect") },
            keepAlive = keepAlive?.let { bytes(it["bytes"], "keepAlive.bytes") },
            keepAliveEveryMs = keepAlive?.let { int(it["everyMs"], "keepAlive.everyMs").toLong() } ?: 0L,
            defaultPadMode = root["defaultPadMode"] as? String,
            inputs = inputs,
            leds = (root["leds"] as? List<*> ?: emptyList<Any?>()).flatMapIndexed { i, l ->
                led(asObj(l, "leds[$i]"), "leds[$i]")
            },
            meters = (root["meters"] as? List<*> ?: emptyList<Any?>()).mapIndexed { i, m ->
                val o = asObj(m, "meters[$i]")
                // max defaults to 127 when it is omitted.
                MeterOut(
                    deck = ControlNames.deck(str(o, "deck")),
                    status = int(o["status"], "meters[$i].status"),
                    data1 = int(o["data1"], "meters[$i].data1"),
                    max = o["max"]?.let { int(it, "meters[$i].max") } ?: 127,
                )
            },
            loadAnimations = (root["loadAnimations"] as? List<*> ?: emptyList<Any?>()).mapIndexed { i, m ->
                val o = asObj(m, "loadAnimations[$i]")
                LoadAnimation(ControlNames.deck(str(o, "deck")), bytes(o["bytes"], "loadAnimations[$i].bytes"))
            },
        )
    }

    fun input(o: Map<String, Any?>, at: String): List<InputBinding> {
        // A count of 0 or less gives an empty range, so the entry produces no bindings and claims
        // no keys.
        val count = o["count"]?.let { int(it, "$at.count") } ?: 1
        // A note-off status (0x8n) is bound as the note-on (0x9n) of the same
        // channel.
        val noteOn = int(o["status"], "$at.status").let {
            // Masking the high nibble picks out the message type: 0x82 & 0xF0 is 0x80, and 0x82 |
            // 0x10 gives 0x92. Any other status is kept as written.
            if (it and 0xf0 == 0x80) it or 0x10 else it
        }
        val data1 = int(o["data1"], "$at.data1")
        val lsb = o["lsb"]?.let { int(it, "$at.lsb") }
        // A missing layer means ANY, and any other value is refused.
        val layer = when (o["layer"]) {
            null, "any" -> Layer.ANY
            "plain" -> Layer.PLAIN
            "shift" -> Layer.SHIFTED
            else -> throw IllegalArgumentException("$at.layer must be any, plain or shift")
        }
        // A padMode needs a deck as well, and it is stored as a (deck, mode name) pair; input
        // bindings that carry one are left out of the duplicate check.
        val padMode = (o["padMode"] as? String)?.let { ControlNames.deck(str(o, "deck")) to it }
        val pad = pads(o, at)
        // Without a name, the label falls back to the entry's path, and runs add 1-based numbers,
        // such as "inputs[2] 3".
        val base = o["name"] as? String ?: at
        return (0 until count).map { i ->
            // Entry i of a run binds data1 + i, lsb + i and pad index + i.
            InputBinding(
                status = noteOn,
                data1 = data1 + i,
                lsb = lsb?.plus(i),
                action = try {
                    action(o, i)
                } catch (e: IllegalArgumentException) {
                    // The path gains the entry offset only for runs, giving messages like
                    // "inputs[2][3]: missing \"to\"".
                    throw IllegalArgumentException("${if (count > 1) "$at[$i]" else at}: ${e.message}", e)
                },
                layer = layer,
                padMode = padMode,
                label = if (count > 1) "$base ${i + 1}" else base,
                pads = pad?.let { it.copy(index = it.index + i) },
            )
        }
    }

    fun action(o: Map<String, Any?>, i: Int): InputAction {
        /** Resolves `to` (plus `index` and the entry offset) and refuses controls that are not inputs. */
        fun control(): Int {
            // The name, the optional index (default 0) and the run offset i are all passed on, so
            // a run can step through indexed controls.
            val c = ControlNames.resolve(str(o, "to"), o["index"]?.let { int(it, "index") } ?: 0, i)
            // Only controls that Control.isInput accepts may be the target of an input action.
            if (!Control.isInput(c)) throw IllegalArgumentException("\"${o["to"]}\" is shared state, not an input")
            return c
        }

        fun deck(): Role = ControlNames.deck(str(o, "deck"))

        fun encoding(): Encoding = when (o["encoding"]) {
            null, "offset64" -> Encoding.OFFSET64
            "twos" -> Encoding.TWOS
            else -> throw IllegalArgumentException("encoding must be offset64 or twos")
        }

        /** An array supplies one value per entry; a scalar stands for all of them. */
        fun value(): Float =
            (o["values"] as? List<*>)?.let { num(it.getOrNull(i), "values[$i]") } ?: num(o["value"], "value")

        // A missing or non-string `do` is refused with "missing \"do\"".
        return when (val a = str(o, "do")) {
            "set" -> InputAction.SetValue(control(), value())
            "toggle" -> InputAction.Toggle(control())
            "step" -> InputAction.Step(control(), value())
            "jog" -> InputAction.Jog(control(), o["scale"]?.let { num(it, "scale") } ?: 1f, encoding())
            "browse" -> {
                // The browse scale is read as a whole number, whereas jog's scale is a float with
                // a default of 1.
                val each = o["scale"]?.let { int(it, "scale") } ?: 1
                val kind = encoding()
                val every = o["ticksPerStep"]?.let { int(it, "ticksPerStep") } ?: 1
                // A ticksPerStep below 1 is refused, so a browse always moves on a positive number
                // of ticks.
                if (every < 1) throw IllegalArgumentException("ticksPerStep must be at least 1")
                InputAction.Browse(each, kind, every)
            }
            "browseBack" -> InputAction.BrowsePress(back = true)
            "browsePress" -> InputAction.BrowsePress(back = false)
            "press" -> InputAction.Press(control(), o["releaseOnly"] == true)
            "shift" -> InputAction.Shift
            "beatJump" -> InputAction.BeatJump(deck(), value())
            "loopBeats" -> InputAction.LoopBeats(deck(), value())
            "echoOff" -> InputAction.EchoOff
            "echoOnOff" -> InputAction.EchoOnOff(o["deck"]?.let { deck() })
            "echoChannel" -> InputAction.EchoChannel(deck())
            "echoLength" -> InputAction.EchoLength(value().toInt())
            "echoLevel" -> InputAction.EchoLevel
            "load" -> InputAction.Load(deck())
            "loopHalve" -> InputAction.LoopHalve(deck())
            "loopDouble" -> InputAction.LoopDouble(deck())
            "loopExit" -> InputAction.LoopExit(deck())
            "loopPad" -> InputAction.LoopPad(deck(), loopPadIndex(o, i), o["other"] == true)
            "mode" -> InputAction.Mode(deck(), str(o, "mode"))
            "none" -> InputAction.Unmapped(o["note"] as? String ?: "")
            "fader" -> {
                // The range must be a list, and both of its first two items must be numbers; a
                // list with fewer than two items fails on the missing one.
                val range = o["range"] as? List<*> ?: throw IllegalArgumentException("fader needs range [lo, hi]")
                InputAction.Fader(
                    control = control(),
                    lo = num(range.getOrNull(0), "range[0]"),
                    hi = num(range.getOrNull(1), "range[1]"),
                    centre = o["centre"] == true,
                    pickup = o["pickup"] == true,
                )
            }
            else -> throw IllegalArgumentException("unknown action \"$a\"")
        }
    }

    fun led(o: Map<String, Any?>, at: String): List<LedRule> {
        // As for inputs, count expands the rule into consecutive data bytes, and a count of 0 or
        // less yields no rules.
        val count = o["count"]?.let { int(it, "$at.count") } ?: 1
        val status = int(o["status"], "$at.status")
        val data1 = int(o["data1"], "$at.data1")
        // The values sent for a lit and an unlit LED.
        val on = o["on"]?.let { int(it, "$at.on") } ?: 127
        val off = o["off"]?.let { int(it, "$at.off") } ?: 0
        val padMode = pads(o, at)
        return (0 until count).map { i ->
            val test = try {
                // A `mode` key wins over `is`, and `is` values of echo or loopPad win over the
                // control-based tests.
                when {
                    o["mode"] != null -> LedTest.Mode(ControlNames.deck(str(o, "deck")), str(o, "mode"))
                    o["is"] == "echo" -> LedTest.Echo
                    o["is"] == "loopPad" -> LedTest.LoopPad(ControlNames.deck(str(o, "deck")), loopPadIndex(o, i), o["other"] == true)
                    else -> {
                        // Unlike action's control(), the control read here gets no isInput check,
                        // so any name that resolves may drive an LED.
                        val from = ControlNames.resolve(str(o, "from"), o["index"]?.let { int(it, "index") } ?: 0, i)
                        // When `is` is left out, the test is "on".
                        when (o["is"] ?: "on") {
                            "on" -> LedTest.On(from)
                            "off" -> LedTest.Off(from)
                            "set" -> LedTest.Set(from)
                            "eq" -> LedTest.Equals(from, (o["values"] as? List<*>)?.let { num(it.getOrNull(i), "values[$i]") } ?: num(o["value"], "value"))
                            else -> throw IllegalArgumentException("is must be on, off, set, eq or loopPad")
                        }
                    }
                }
            } catch (e: IllegalArgumentException) {
                // Here the path carries no run index, unlike input's error messages.
                throw IllegalArgumentException("$at: ${e.message}", e)
            }
            // Each entry of the run sends on data1 + i and moves its pad slot index on by i, in
            // step with input bindings.
            LedRule(status, data1 + i, test, on, off, padMode?.let { it.copy(index = it.index + i) })
        }
    }

    fun pads(o: Map<String, Any?>, at: String): PadSlot? {
        // A missing pads key means the entry is not tied to a pad page.
        if (o["pads"] == null) return null
        // A pad slot also needs a deck, and its pad index defaults to 0.
        val mode = o["pads"] as? String ?: throw IllegalArgumentException("$at.pads must be a pad mode name")
        return PadSlot(
            deck = ControlNames.deck(str(o, "deck")),
            mode = mode,
            index = o["pad"]?.let { int(it, "$at.pad") } ?: 0,
        )
    }

    // ---- JSON shapes: a wrong type is an IllegalArgumentException naming the field ----

    @Suppress("UNCHECKED_CAST")
    fun asObj(v: Any?, at: String): Map<String, Any?> =
        v as? Map<String, Any?> ?: throw IllegalArgumentException("$at must be an object")

    // The path in the error is only the key, such as "match", not a full nested path.
    fun obj(o: Map<String, Any?>, k: String): Map<String, Any?> = asObj(o[k], k)

    fun list(o: Map<String, Any?>, k: String): List<*> =
        o[k] as? List<*> ?: throw IllegalArgumentException("$k must be a list")

    fun str(o: Map<String, Any?>, k: String): String =
        o[k] as? String ?: throw IllegalArgumentException("missing \"$k\"")

    // Numeric strings such as "0.5" are also accepted, but JSON booleans and null are not.
    fun num(v: Any?, at: String): Float = when (v) {
        is Double -> v.toFloat()
        is String -> v.toFloatOrNull() ?: throw IllegalArgumentException("$at must be a number")
        else -> throw IllegalArgumentException("$at must be a number")
    }

    /** Numbers come out of a JSON parser as double; keep the integers whole. */
    fun int(v: Any?, at: String): Int = when (v) {
        is Double -> v.toInt().also { if (it.toDouble() != v) throw IllegalArgumentException("$at must be a whole number") }
        // Strings may be decimal or 0x-prefixed hex.
        is String -> (if (v.startsWith("0x") || v.startsWith("0X")) v.substring(2).toIntOrNull(16)
                      else v.toIntOrNull()) ?: throw IllegalArgumentException("$at: bad number \"$v\"")
        else -> throw IllegalArgumentException("$at must be a number")
    }

    /** Parses a string of whitespace-separated hex bytes. */
    fun bytes(v: Any?, at: String): ByteArray =
        (v as? String ?: throw IllegalArgumentException("$at must be a hex string")).trim()
            .split(Regex("\\s+")).map { it.toIntOrNull(16)?.takeIf { b -> b in 0..0xff }?.toByte() ?: throw IllegalArgumentException("$at: bad byte \"$it\"") }
            .toByteArray()

    /** The loop pad `index` plus the entry offset, checked against the loop beat table. */
    private fun loopPadIndex(o: Map<String, Any?>, i: Int): Int {
        // The entry offset is added before the bounds check: an index of 6 with offset 2 checks 8
        // against the LOOP_BEATS indices.
        val index = (o["index"]?.let { int(it, "index") } ?: 0) + i
        // The error numbers pads from 1, while the stored index is 0-based.
        if (index !in Control.LOOP_BEATS.indices) throw IllegalArgumentException("loop pad ${index + 1} doesn't exist (1 to ${Control.LOOP_BEATS.size})")
        return index
    }
}
