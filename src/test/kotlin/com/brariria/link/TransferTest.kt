/*
 * Covers the receive side of transfers. Incoming rebuilds a shared file from numbered chunks and
 * reports the chunks it wants as a start and a bit mask. AudioGaps chooses which missing audio
 * blocks to ask for and when. AudioPacket encodes blocks and decodes them back.
 */
package com.brariria.link

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TransferTest {
    @Test
    fun `share wants ask for the missing chunks in their window`() {
        // The expectations fit 300 bytes into chunks of 120, 120 and 60, which gives three wanted
        // bits. A chunk of the wrong length, or numbered past the end, is refused, and a repeated
        // chunk is accepted again.
        val file = Incoming(1, 300)
        assertEquals(0 to 0b111L, file.nextWant(64))
        assertFalse(file.put(1, ByteArray(60)))
        assertTrue(file.put(1, ByteArray(120)))
        assertFalse(file.answered())
        assertEquals(0 to 0b101L, file.nextWant(64))
        assertEquals(0 to 0b1L, file.nextWant(1))
        assertTrue(file.put(0, ByteArray(120) { 7 }))
        assertTrue(file.answered())
        assertTrue(file.put(2, ByteArray(60) { 9 }))
        assertTrue(file.put(2, ByteArray(60)))
        assertEquals(0, file.missing)
        assertNull(file.nextWant(64))
        assertEquals(9, file.data[299])
        assertFalse(file.put(3, ByteArray(1)))
    }

    @Test
    fun `audio gaps ask for holes still in time, once a while`() {
        val gaps = AudioGaps()
        // Blocks 2 and 5 are missing, and each block plays 5_000 after the one before. The mask
        // sets bit 0 for block 2 and bit 3 for block 5. An ask at 800_000 holds off a repeat at
        // 850_000 but not at 900_000.
        for (b in listOf(0L, 1L, 3L, 4L, 6L, 7L, 8L, 9L)) gaps.add(b, 1, 1_000_000 + b * 5_000)
        assertEquals(2L to 0b1001L, gaps.missing(800_000))
        gaps.asked(2, 0b1001, 800_000)
        assertNull(gaps.missing(850_000))
        assertEquals(2L to 0b1001L, gaps.missing(900_000))
        // Holes that no longer play in time are not asked for.
        assertEquals(5L to 0b1L, gaps.missing(940_000))
        gaps.add(5, 1, 1_025_000)
        assertNull(gaps.missing(940_000))
    }

    @Test
    fun `audio packets round-trip and malformed ones are refused`() {
        val blocks = List(3) { AudioBlock(AudioBus.CUE, 40L + it, 2, 5_000_000L + it * 5_000, 7, 0, ByteArray(it + 1) { b -> b.toByte() }) }
        val packet = AudioPacket.encode(blocks, sentAt = 123)
        val back = AudioPacket.decode(packet)!!
        assertEquals(blocks.map { listOf(it.bus, it.block, it.gen, it.playAt, it.lead) }, back.map { listOf(it.bus, it.block, it.gen, it.playAt, it.lead) })
        assertContentEquals(blocks[2].data, back[2].data)
        assertEquals(123L, back[0].sentAt)
        // A trailing extra byte, a missing last byte or a changed first byte each make decode
        // return null.
        assertNull(AudioPacket.decode(packet + 0))
        assertNull(AudioPacket.decode(packet.copyOf(packet.size - 1)))
        assertNull(AudioPacket.decode(packet.copyOf().also { it[0] = 9 }))
        assertFalse(AudioPacket.follows(blocks.take(1), 1, blocks[2]))
    }
}
