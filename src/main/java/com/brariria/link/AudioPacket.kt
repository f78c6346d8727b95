package com.brariria.link

/**
 * The audio wire format — a bundle is one packet.
 *
 * Every packet carries the bundler's whole run: consecutive blocks of one bus, one generation and one lead. Each block
 * sizes itself from 1 to [MAX_PACKED_BLOCK] bytes, and the packet writes its own head. Multi-byte fields are big-endian.
 */
object AudioPacket {
    /** | 1 bus | 4 generation | 4 lead | 8 sentAt | 8 the run's first block | 8 the run's first block's playAt | 1 count | */
    private const val HEADER = 34
    /** The most bytes one packet may take. */
    private const val ROOM = 1369
    /** The most blocks one packet carries: the count is one byte on the wire. */
    const val MAX_BLOCKS = 255

    /** What [count] blocks holding [data] bytes take on the wire — the head, one u16 per size, one i32 per
     *  block after the first, the payloads. */
    fun size(count: Int, data: Int): Int = HEADER + 6 * count - 4 + data

    /** Whether [b] joins the run [blocks] holding [data] bytes: it follows the first one — same bus, same generation,
     *  same lead, the block after the last, a playAt close enough to the first's for the offset — and the packet
     *  still fits. */
    fun follows(blocks: List<AudioBlock>, data: Int, b: AudioBlock): Boolean {
        // The count is one byte on the wire.
        if (blocks.size >= MAX_BLOCKS) return false
        val first = blocks.first()
        // Later playAts are written as i32 offsets, so the gap from the first block must fit an
        // Int.
        return b.bus == first.bus && b.gen == first.gen && b.lead == first.lead &&
            b.block == first.block + blocks.size &&
            (b.playAt - first.playAt) in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() &&
            size(blocks.size + 1, data + b.data.size) <= ROOM
    }

    /** Whether a run of [count] blocks holding [data] bytes takes no more — by size, or by the count byte:
     *  the bundler's cue to send before another [follows] would answer no. */
    fun full(count: Int, data: Int): Boolean = count >= MAX_BLOCKS || size(count + 1, data + 1) > ROOM

    /** One packet: [blocks] must follow one another (see [follows]) and each size 1..[MAX_PACKED_BLOCK]; the playAts of
     *  every later block are written as offsets from the first's.
     *  @param sentAt when the packet leaves. */
    fun encode(blocks: List<AudioBlock>, sentAt: Long): ByteArray {
        val first = blocks.first()
        val n = blocks.size
        val data = blocks.sumOf { it.data.size }
        // These are the same checks as follows, except for room, which is checked below.
        require(n <= MAX_BLOCKS && blocks.withIndex().all { (i, b) -> b.bus == first.bus && b.gen == first.gen && b.lead == first.lead && b.block == first.block + i && (b.playAt - first.playAt) in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }) { "blocks that don't follow one another" }
        require(blocks.all { it.data.size in 1..MAX_PACKED_BLOCK }) { "a packed block is 1 to $MAX_PACKED_BLOCK bytes" }
        require(size(n, data) <= ROOM) { "more than a packet holds" }
        // The writer is sized to exactly what size() says the packet takes.
        val w = ByteWriter(size(n, data))
            .u8(first.bus.wire).i32(first.gen).i32(first.lead).i64(sentAt)
            .i64(first.block).i64(first.playAt).u8(n)
        // The field order is all sizes, then the offsets of blocks 2..n, then the payloads. decode
        // reads them in the same order.
        blocks.forEach { w.u16(it.data.size) }
        // The toInt here cannot lose bits, because the range was checked above.
        blocks.drop(1).forEach { w.i32((it.playAt - first.playAt).toInt()) }
        blocks.forEach { w.bytes(it.data) }
        return w.toByteArray()
    }

    /**
     * Any MalformedPacket from the reader is answered with null, just like a failed check.
     */
    fun decode(b: ByteArray): List<AudioBlock>? = try {
        val r = ByteReader(b)
        val bus = AudioBus.fromWire(r.u8())
        val gen = r.i32(); val lead = r.i32(); val sentAt = r.i64()
        val block = r.i64(); val playAt = r.i64()
        val n = r.u8()
        // A count of 0 reads nothing here and is rejected by the check below.
        val sizes = IntArray(n) { r.u16() }
        // The first block has no offset on the wire; its playAt is the header's.
        val later = LongArray(n) { if (it == 0) 0L else r.i32().toLong() }
        // The payload sizes must add up to exactly the bytes left, so trailing or short data
        // rejects the packet.
        if (bus == null ||
            block < 0 || block > Long.MAX_VALUE - MAX_BLOCKS || lead < 0 ||   // room for every block number in the run
            n == 0 || sizes.any { it !in 1..MAX_PACKED_BLOCK } || sizes.sum() != r.remaining) null
        else List(n) { AudioBlock(bus, block + it, gen, playAt + later[it], lead, sentAt, r.bytes(sizes[it])) }
    } catch (e: MalformedPacket) {
        null
    }
}
