/*
 * Serializes a closed set of link messages to byte arrays and parses them back. Each subclass
 * writes a one-byte type tag, then its fields in a fixed order, through a chained ByteWriter.
 * `decode` switches on that tag and reads the same fields in the same order from a ByteReader. The
 * two sides must stay in lockstep: adding, removing or reordering a field in a `write` needs the
 * matching change in `decode`. Decoding throws MalformedPacket for an unknown tag, an invalid role
 * or bus, a count above a companion limit, or leftover bytes.
 */
package com.brariria.link

/**
 * Wire messages. `encode()` / `decode()` work on plain bytes; the message layer
 * does no crypto and stays a pure byte-codec.
 */
sealed class Msg {
    abstract fun write(w: ByteWriter)

    /**
     * Builds a fresh writer for each call and lets the subclass append its tag and fields, then
     * returns the collected bytes. For example, Bye encodes to the single byte 0x08.
     */
    fun encode(): ByteArray = ByteWriter().also { write(it) }.toByteArray()

    // ---- Pairing & clock -------------------------------------------------

    class JoinRequest(val role: Role, val name: String) : Msg() {
        // The name goes out through shortString with MAX_NAME passed as its limit. Decode reads it
        // back with shortString and passes no limit of its own.
        override fun write(w: ByteWriter) { w.u8(T_JOIN_REQUEST).u8(role.wire).shortString(name, MAX_NAME) }
    }

    class JoinResult(val accepted: Boolean, val role: Role) : Msg() {
        /**
         * Accepted is sent as 1 or 0. Decode treats only 1 as true, so any other byte reads as not
         * accepted.
         */
        override fun write(w: ByteWriter) { w.u8(T_JOIN_RESULT).u8(if (accepted) 1 else 0).u8(role.wire) }
    }

    /** One NTP-style round trip. t1 = sender's clock when sent; the peer echoes stamps. */
    class Ping(val id: Int, val t1: Long) : Msg() {
        override fun write(w: ByteWriter) { w.u8(T_PING).i32(id).i64(t1) }
    }

    class Pong(val id: Int, val t1: Long, val t2: Long, val t3: Long) : Msg() {
        /**
         * Writes the Ping's id and t1 back alongside the peer's own t2 and t3, in that order.
         * Decode reads them as one i32, then three i64 values.
         */
        override fun write(w: ByteWriter) { w.u8(T_PONG).i32(id).i64(t1).i64(t2).i64(t3) }
    }

    // ---- Events -----------------------------------------------------------

    /** Acknowledges event sequence numbers. */
    class Ack(val seqs: List<Long>) : Msg() {
        override fun write(w: ByteWriter) {
            // The count goes out as one byte ahead of the values. Decode throws for counts above
            // MAX_ACKS (8), so longer lists do not round-trip.
            w.u8(T_ACK).u8(seqs.size)
            seqs.forEach { w.i64(it) }
        }
    }

    class Event(val hostTime: Long, val control: Int, val value: Float) : Msg() {
        override fun write(w: ByteWriter) { w.u8(T_EVENT).i64(hostTime).u16(control).f32(value) }
    }

    /** Several control values at one host time, in one message instead of a burst. */
    class Events(val hostTime: Long, val values: List<Pair<Int, Float>>) : Msg() {
        override fun write(w: ByteWriter) {
            // Each pair is a u16 control followed by an f32 value. With MAX_EVENTS = 19 pairs, the
            // body after the tag is 8 + 1 + 19 × 6 = 123 bytes.
            w.u8(T_EVENTS).i64(hostTime).u8(values.size)
            for ((c, v) in values) w.u16(c).f32(v)
        }
    }

    /** Graceful disconnect. */
    object Bye : Msg() { override fun write(w: ByteWriter) { w.u8(T_BYE) } }

    // ---- State ------------------------------------------------------------

    class Surface(val role: Role) : Msg() {
        override fun write(w: ByteWriter) { w.u8(T_SURFACE).u8(role.wire) }
    }

    /** Track loaded on a deck. `key` is empty when unknown. */
    class DeckTrack(
        val deck: Role, val serial: Int, val title: String, val artist: String,
        val durationMs: Int, val bpm: Float, val firstBeatMs: Float = 0f, val key: String = "",
    ) : Msg() {
        override fun write(w: ByteWriter) {
            // Fields go out as deck, serial, title, artist, duration, bpm, first beat, then key,
            // and decode's argument list for T_DECK_TRACK must match that order exactly.
            // firstBeatMs and key have defaults, but both are written every time.
            w.u8(T_DECK_TRACK).u8(deck.wire).u16(serial)
                .shortString(title, MAX_TITLE).shortString(artist, MAX_ARTIST)
                .i32(durationMs).f32(bpm).f32(firstBeatMs).shortString(key, MAX_KEY)
        }
    }

    /** The waveform peaks for a serial. */
    class DeckWave(val deck: Role, val serial: Int, val peaks: ByteArray) : Msg() {
        override fun write(w: ByteWriter) {
            // The peak count goes out as a single byte before the raw bytes. Decode throws if the
            // count exceeds MAX_WAVE (96).
            w.u8(T_DECK_WAVE).u8(deck.wire).u16(serial).u8(peaks.size).bytes(peaks)
        }
    }

    /** Playback position. */
    class DeckPosition(
        val deck: Role, val serial: Int, val positionMs: Int, val rate: Float, val playing: Boolean,
    ) : Msg() {
        override fun write(w: ByteWriter) {
            // Playing is written as 1 or 0 and reads back as true only for 1.
            w.u8(T_DECK_POSITION).u8(deck.wire).u16(serial).i32(positionMs).f32(rate).u8(if (playing) 1 else 0)
        }
    }

    // ---- Audio control ----------------------------------------------------

    /** Bitmask of the audio buses to listen to. */
    class Listen(val mask: Int) : Msg() {
        override fun write(w: ByteWriter) { w.u8(T_LISTEN).u8(mask) }
    }

    /** Requested audio budget, in microseconds. */
    class AudioNeed(val micros: Int) : Msg() {
        override fun write(w: ByteWriter) { w.u8(T_AUDIO_NEED).i32(micros) }
    }

    /** Missing audio frames on a bus: a bitmask relative to sequence `from`. */
    class AudioMissing(val bus: AudioBus, val from: Long, val mask: Long) : Msg() {
        override fun write(w: ByteWriter) { w.u8(T_AUDIO_MISSING).u8(bus.wire).i64(from).i64(mask) }
    }

    // ---- Content sync -----------------------------------------------------

    /** "This channel is now at `version`, `size` bytes." */
    class ShareHead(val channel: Int, val version: Int, val size: Int) : Msg() {
        /**
         * Version and size go out as i32 values, and decode reads them back with no range check.
         */
        override fun write(w: ByteWriter) { w.u8(T_SHARE_HEAD).u8(channel).i32(version).i32(size) }
    }

    class ShareChunk(val channel: Int, val version: Int, val index: Int, val bytes: ByteArray) : Msg() {
        override fun write(w: ByteWriter) {
            // The index is written as a u16 and the length as a u8, both ahead of the payload.
            // Decode throws for payloads over SHARE_CHUNK (120) bytes.
            w.u8(T_SHARE_CHUNK).u8(channel).i32(version).u16(index).u8(bytes.size).bytes(bytes)
        }
    }

    /** Selective retransmission: which chunks starting at `from` are still missing. */
    class ShareWant(val channel: Int, val version: Int, val from: Int, val mask: Long) : Msg() {
        /**
         * From goes out as a u16 chunk index and the mask as a full i64. Decode reads both back
         * unchecked.
         */
        override fun write(w: ByteWriter) { w.u8(T_SHARE_WANT).u8(channel).i32(version).u16(from).i64(mask) }
    }

    // ---- Audio bridge -----------------------------------------------------

    /** Offers bridge kinds. */
    class BridgeOffer(val kinds: Int, val always: Boolean) : Msg() {
        override fun write(w: ByteWriter) { w.u8(T_BRIDGE_OFFER).u8(kinds).u8(if (always) 1 else 0) }
    }

    /** Granted kinds, the host's kinds, and fixed-size proofs. */
    class BridgeGrant(val kinds: Int, val hostKinds: Int, val proofs: List<ByteArray>) : Msg() {
        override fun write(w: ByteWriter) {
            w.u8(T_BRIDGE_GRANT).u8(kinds).u8(hostKinds).u8(proofs.size)
            // Proofs are written back to back with no per-proof length, and decode splits them
            // into PROOF_SIZE (8) byte pieces. Each proof must therefore be exactly that size for
            // the pieces to line up.
            proofs.forEach { w.bytes(it) }
        }
    }

    /** Level meters, one byte per channel. */
    class Meters(val levels: Levels) : Msg() {
        override fun write(w: ByteWriter) {
            // Writes six one-byte levels in the fixed order a, b, c, d, mainL, mainR. Decode
            // passes them to Levels positionally in the same order.
            w.u8(T_METERS).u8(levels.a).u8(levels.b).u8(levels.c).u8(levels.d).u8(levels.mainL).u8(levels.mainR)
        }
    }

    // ---- Commands ---------------------------------------------------------

    /** One-shot command: a kind, an argument and a short text. */
    class Command(val kind: Int, val arg: Int, val text: String) : Msg() {
        override fun write(w: ByteWriter) { w.u8(T_COMMAND).u8(kind).u8(arg).shortString(text, MAX_COMMAND_TEXT) }
    }

    companion object {
        /**
         * Limits shared by both directions. Decode enforces MAX_ACKS, MAX_EVENTS, MAX_WAVE,
         * SHARE_CHUNK and MAX_PROOFS itself, while the string limits are only passed to
         * shortString when writing.
         */
        const val MAX_TITLE = 48
        const val MAX_ARTIST = 32
        const val MAX_KEY = 8
        const val MAX_WAVE = 96
        const val MAX_NAME = 32
        const val MAX_ACKS = 8
        const val MAX_EVENTS = 19
        const val MAX_COMMAND_TEXT = 100
        const val SHARE_CHUNK = 120
        const val PROOF_SIZE = 8
        const val MAX_PROOFS = 15

        /**
         * A tag is the first byte of every encoded message. Each value must be unique so that
         * decode's when picks exactly one branch.
         */
        private const val T_JOIN_REQUEST = 0x01
        private const val T_JOIN_RESULT = 0x03
        private const val T_PING = 0x04
        private const val T_PONG = 0x05
        private const val T_ACK = 0x06
        private const val T_EVENT = 0x07
        private const val T_BYE = 0x08
        private const val T_SURFACE = 0x09
        private const val T_DECK_TRACK = 0x0A
        private const val T_DECK_WAVE = 0x0B
        private const val T_DECK_POSITION = 0x0C
        private const val T_LISTEN = 0x0D
        private const val T_AUDIO_NEED = 0x0E
        private const val T_SHARE_HEAD = 0x0F
        private const val T_SHARE_CHUNK = 0x10
        private const val T_SHARE_WANT = 0x11
        private const val T_COMMAND = 0x12
        private const val T_BRIDGE_OFFER = 0x13
        private const val T_BRIDGE_GRANT = 0x14
        private const val T_METERS = 0x15
        private const val T_AUDIO_MISSING = 0x16
        private const val T_EVENTS = 0x17

        /** Reads a role that must be a deck. */
        private fun deck(r: ByteReader): Role =
            Role.fromWire(r.u8())?.takeIf { it.isDeck } ?: throw MalformedPacket("deck")

        /**
         * Parses one whole message from b. It throws MalformedPacket for an unknown tag, a bad
         * role, deck or bus, a count over its limit, or leftover bytes.
         */
        @Suppress("LongMethod", "CyclomaticComplexMethod")
        fun decode(b: ByteArray): Msg {
            val r = ByteReader(b)
            // Kotlin evaluates constructor arguments left to right. That is why each branch's r
            // calls consume fields in exactly the order the matching write produced them.
            val msg = when (r.u8()) {
                T_JOIN_REQUEST -> JoinRequest(Role.fromWire(r.u8()) ?: throw MalformedPacket("role"), r.shortString())
                T_JOIN_RESULT -> JoinResult(r.u8() == 1, Role.fromWire(r.u8()) ?: throw MalformedPacket("role"))
                T_PING -> Ping(r.i32(), r.i64())
                T_PONG -> Pong(r.i32(), r.i64(), r.i64(), r.i64())
                // The count check runs before List(n) reads anything, so an oversize count fails
                // without reading its values.
                T_ACK -> { val n = r.u8(); if (n > MAX_ACKS) throw MalformedPacket("acks"); Ack(List(n) { r.i64() }) }
                T_EVENT -> Event(r.i64(), r.u16(), r.f32())
                T_EVENTS -> {
                    val hostTime = r.i64()
                    val n = r.u8()
                    if (n > MAX_EVENTS) throw MalformedPacket("events")
                    Events(hostTime, List(n) { Pair(r.u16(), r.f32()) })
                }
                T_BYE -> Bye
                T_SURFACE -> Surface(Role.fromWire(r.u8()) ?: throw MalformedPacket("role"))
                // deck(r) accepts only a role whose isDeck is true. A non-deck role throws "deck"
                // here and in the DeckWave and DeckPosition branches.
                T_DECK_TRACK -> DeckTrack(deck(r), r.u16(), r.shortString(),
                    r.shortString(), r.i32(), r.f32(), r.f32(), r.shortString())
                T_DECK_WAVE -> {
                    val d = deck(r)
                    val serial = r.u16()
                    val n = r.u8(); if (n > MAX_WAVE) throw MalformedPacket("wave")
                    DeckWave(d, serial, r.bytes(n))
                }
                T_DECK_POSITION -> DeckPosition(deck(r), r.u16(), r.i32(), r.f32(), r.u8() == 1)
                // Bits for buses outside AudioBus.entries are cleared rather than rejected, so an
                // unknown bit is silently dropped.
                T_LISTEN -> Listen(r.u8() and AudioBus.mask(AudioBus.entries))
                T_AUDIO_NEED -> AudioNeed(r.i32())
                T_AUDIO_MISSING -> {
                    // An unknown bus byte throws "bus" before the sequence and mask are read.
                    val bus = AudioBus.fromWire(r.u8()) ?: throw MalformedPacket("bus")
                    AudioMissing(bus, r.i64(), r.i64())
                }
                T_SHARE_HEAD -> ShareHead(r.u8(), r.i32(), r.i32())
                T_SHARE_CHUNK -> {
                    val channel = r.u8(); val version = r.i32(); val index = r.u16()
                    val n = r.u8(); if (n > SHARE_CHUNK) throw MalformedPacket("chunk")
                    ShareChunk(channel, version, index, r.bytes(n))
                }
                T_SHARE_WANT -> ShareWant(r.u8(), r.i32(), r.u16(), r.i64())
                T_COMMAND -> Command(r.u8(), r.u8(), r.shortString())
                T_BRIDGE_OFFER -> BridgeOffer(r.u8(), r.u8() == 1)
                T_BRIDGE_GRANT -> {
                    val kinds = r.u8()
                    val hostKinds = r.u8()
                    val n = r.u8(); if (n > MAX_PROOFS) throw MalformedPacket("proofs")
                    // Reads exactly PROOF_SIZE bytes per proof, so n = 3 consumes 24 bytes after
                    // the three header bytes.
                    BridgeGrant(kinds, hostKinds, List(n) { r.bytes(PROOF_SIZE) })
                }
                T_METERS -> Meters(Levels(r.u8(), r.u8(), r.u8(), r.u8(), r.u8(), r.u8()))
                else -> throw MalformedPacket("type")
            }
            // Rejects a message with bytes left after its fields. For example, a Ping followed by
            // one extra byte throws "trailing" even though every field parsed.
            if (r.remaining != 0) throw MalformedPacket("trailing")
            return msg
        }
    }
}
