package com.brariria.link

/** Big-endian packet builder (network order). */
class ByteWriter(capacity: Int = 64) {
    private var buf = ByteArray(capacity)
    var size = 0
        private set

    private fun ensure(extra: Int) {
        // Grows to at least double, so repeated writes copy the buffer rarely.
        if (size + extra > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, size + extra))
    }

    fun u8(v: Int): ByteWriter {
        ensure(1)
        // toByte keeps the low 8 bits, which is why the wider writers shift first.
        buf[size++] = v.toByte()
        return this
    }

    fun u16(v: Int): ByteWriter = u8(v ushr 8).u8(v)

    fun i32(v: Int): ByteWriter = u8(v ushr 24).u8(v ushr 16).u8(v ushr 8).u8(v)

    fun i64(v: Long): ByteWriter = i32((v ushr 32).toInt()).i32(v.toInt())

    fun f32(v: Float): ByteWriter = i32(java.lang.Float.floatToRawIntBits(v))

    fun bytes(b: ByteArray): ByteWriter {
        ensure(b.size)
        b.copyInto(buf, size)
        size += b.size
        return this
    }

    /**
     * u8 length (≤ max) + UTF-8 bytes, truncated to `max` BYTES — never by character:
     * the boundary backs up to the start of a character so a multi-byte character is
     * never cut in the middle.
     */
    fun shortString(s: String, max: Int = 64): ByteWriter {
        var b = s.toByteArray(Charsets.UTF_8)
        if (b.size > max) {
            var n = max
            // b[n] is the first byte dropped. Example: max 64 with a 2-byte character at bytes
            // 63–64 gives b[64] as a continuation byte, so n becomes 63 and 63 bytes are kept.
            while (n > 0 && (b[n].toInt() and 0xC0) == 0x80) n-- // b[n] continues a character: back up
            b = b.copyOf(n)
        }
        u8(b.size)
        bytes(b)
        return this
    }

    fun toByteArray(): ByteArray = buf.copyOf(size)
}
