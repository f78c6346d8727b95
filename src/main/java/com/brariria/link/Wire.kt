package com.brariria.link

/**
 * The binary wire format.
 *
 * ```
 * sealed:  version(1) kind(1) connId(4) direction(1) sequence(8) cipher   -- 15 + n
 * audio:   version(1) kind(1) connId(4) direction(1) sequence(8) sealed-audio
 * relay:   version(1) kind(1) slot(2) innerKind(1) inner...               --  5 + n
 * ```
 */
internal object Wire {
    const val VERSION = 29

    const val KIND_HELLO = 0x01
    const val KIND_SEALED = 0x02
    const val KIND_SEALED_RELIABLE = 0x03
    const val KIND_AUDIO = 0x04
    const val KIND_RELAY = 0x05

    /**
     * Version, kind, a two-byte slot and the inner kind. A packet of exactly this size is a relay
     * with empty inner bytes.
     */
    const val RELAY_HEADER = 5

    /**
     * The direction is the nonce's first byte, so host and joiner packets with the same sequence
     * still get different nonces.
     */
    const val DIR_TO_HOST = 0
    const val DIR_TO_JOINER = 1

    /**
     * Version and kind (2), connId (4), direction (1) and sequence (8) make 15 bytes.
     */
    const val SEALED_HEADER = 2 + 4 + 1 + 8
    /**
     * helloTag keeps this many leading bytes of the SHA-256 over the label, the token and the
     * joiner key.
     */
    const val HELLO_TAG = 4

    const val HELLO_HEADER = 46

    private val HELLO_TAG_LABEL = "tessera hello tag".toByteArray(Charsets.UTF_8)

    const val MAX_PACKET = 160

    fun helloTag(token: ByteArray, joinerKey: ByteArray): ByteArray =
        Crypto.sha256(HELLO_TAG_LABEL, token, joinerKey).copyOf(HELLO_TAG)

    /**
     * A 12 byte nonce built from the direction and sequence: the direction, three zero bytes, then
     * the sequence.
     */
    fun nonce(dir: Int, seq: Long): ByteArray = ByteWriter(12).u8(dir).u8(0).u8(0).u8(0).i64(seq).toByteArray()

    fun sealedHeader(reliable: Boolean, connId: Int, dir: Int, seq: Long): ByteArray =
        ByteWriter(SEALED_HEADER)
            .u8(VERSION).u8(if (reliable) KIND_SEALED_RELIABLE else KIND_SEALED)
            .i32(connId).u8(dir).i64(seq)
            .toByteArray()

    class SealedHeader(val reliable: Boolean, val connId: Int, val dir: Int, val seq: Long)

    fun parseSealedHeader(packet: ByteArray): SealedHeader {
        val r = ByteReader(packet)
        if (r.u8() != VERSION) throw MalformedPacket("version")
        val kind = r.u8()
        if (kind != KIND_SEALED && kind != KIND_SEALED_RELIABLE) throw MalformedPacket("kind")
        // At least a tag must follow the header, so the smallest packet accepted here is 31 bytes.
        if (packet.size < SEALED_HEADER + Crypto.TAG_SIZE) throw MalformedPacket("short")
        // Kotlin evaluates arguments left to right, so these reads follow the wire order.
        // Reordering the arguments would misread the fields.
        return SealedHeader(kind == KIND_SEALED_RELIABLE, r.i32(), r.u8(), r.i64())
    }

    fun audioHeader(connId: Int, dir: Int, seq: Long): ByteArray =
        ByteWriter(SEALED_HEADER).u8(VERSION).u8(KIND_AUDIO).i32(connId).u8(dir).i64(seq).toByteArray()

    fun parseAudioHeader(packet: ByteArray): SealedHeader {
        if (packet.size < SEALED_HEADER + Crypto.TAG_SIZE) throw MalformedPacket("short")
        val r = ByteReader(packet)
        if (r.u8() != VERSION || r.u8() != KIND_AUDIO) throw MalformedPacket("kind")
        return SealedHeader(false, r.i32(), r.u8(), r.i64())
    }

    fun relay(slot: Int, kind: LinkKind, inner: ByteArray): ByteArray =
        ByteWriter(RELAY_HEADER + inner.size).u8(VERSION).u8(KIND_RELAY).u16(slot).u8(kind.wire).bytes(inner).toByteArray()

    class Relay(val slot: Int, val kind: Int, val inner: ByteArray)

    fun parseRelay(packet: ByteArray): Relay {
        if (packet.size < RELAY_HEADER) throw MalformedPacket("short")
        val r = ByteReader(packet)
        if (r.u8() != VERSION || r.u8() != KIND_RELAY) throw MalformedPacket("kind")
        return Relay(r.u16(), r.u8(), r.rest())
    }

    /** The kind byte, or -1 when the packet is too short or of another version. */
    fun kind(packet: ByteArray): Int =
        if (packet.size < 2 || (packet[0].toInt() and 0xff) != VERSION) -1 else packet[1].toInt() and 0xff
}
