package com.brariria.link

/** Bounds-checked big-endian cursor over a packet. Any overrun throws [MalformedPacket]. */
class ByteReader(
    private val buf: ByteArray,
    private var pos: Int = 0,
    private val end: Int = buf.size,
) {
    val remaining get() = end - pos

    private fun need(n: Int) {
        // Rejects negative lengths as well as overruns.
        if (n < 0 || pos + n > end) throw MalformedPacket("truncated")
    }

    /**
     * The mask gives 0..255 instead of a sign-extended byte.
     */
    fun u8(): Int = need(1).let { buf[pos++].toInt() and 0xff }

    /**
     * Operands are read left to right, so the first byte read is the high byte.
     */
    fun u16(): Int = (u8() shl 8) or u8()

    fun i32(): Int = (u8() shl 24) or (u8() shl 16) or (u8() shl 8) or u8()

    /**
     * Masks the low word so its sign bit does not fill the high 32 bits.
     */
    fun i64(): Long = (i32().toLong() shl 32) or (i32().toLong() and 0xffff_ffffL)

    fun f32(): Float = java.lang.Float.intBitsToFloat(i32())

    fun bytes(n: Int): ByteArray {
        need(n)
        val out = buf.copyOfRange(pos, pos + n)
        pos += n
        return out
    }

    /** All remaining bytes of the packet. */
    fun rest(): ByteArray = bytes(remaining)

    /** u8 length followed by that many UTF-8 bytes. */
    fun shortString(): String = String(bytes(u8()), Charsets.UTF_8)
}
