/*
 * Tests that a Bridge relays hellos from downstream paths upward only for its own set id and for
 * granted link kinds, under a rate limit and a cap on unanswered slots; each relayed packet is
 * parsed into up.
 */
package com.brariria.link

import kotlin.test.Test
import kotlin.test.assertEquals

class BridgeTest {
    private val setId = ByteArray(8) { 1 }
    private val up = ArrayList<Wire.Relay>()
    private val bridge = Bridge(setId) { packet, _ -> up.add(Wire.parseRelay(packet)); true }
    /**
     * A 62-byte hello: version, kind, then the set id from byte 2, the rest zero.
     */
    private val hello = ByteArray(62).also { it[0] = Wire.VERSION.toByte(); it[1] = Wire.KIND_HELLO.toByte(); setId.copyInto(it, 2) }

    private fun path(kind: LinkKind = LinkKind.BLUETOOTH) = object : Path {
        override val kind = kind
        override fun send(packet: ByteArray) = true
    }

    @Test
    fun `hellos are relayed only for granted kinds and at most two a second per path`() {
        val path = path()
        bridge.onDownstream(path, hello, 0)
        // Nothing goes up before any kind is granted.
        assertEquals(0, up.size)
        bridge.grant(LinkKind.BLUETOOTH.bit or LinkKind.LAN.bit, emptyList(), 0)
        bridge.onDownstream(path(LinkKind.LAN), hello, 0)
        repeat(3) { bridge.onDownstream(path, hello, 100_000L * it) }
        // Of the LAN hello and three hellos 0.1 s apart on one path, only two go up; another goes
        // up at 1 s.
        assertEquals(2, up.size)
        bridge.onDownstream(path, hello, 1_000_000)
        assertEquals(3, up.size)
        assertEquals(setOf(up[0].slot), up.map { it.slot }.toSet())
        // Changing a set id byte stops the hello from going up.
        bridge.onDownstream(path(), hello.copyOf().also { it[2] = 9 }, 0)
        assertEquals(3, up.size)
    }

    @Test
    fun `slots past the unanswered cap evict the oldest unanswered one`() {
        bridge.grant(LinkKind.BLUETOOTH.bit, emptyList(), 0)
        repeat(Bridge.MAX_UNANSWERED) { bridge.onDownstream(path(), hello, it.toLong()) }
        assertEquals(Bridge.MAX_UNANSWERED, bridge.count)
        up.clear()
        bridge.onDownstream(path(), hello, 100)
        // The count stays at the cap; the closed slot reaches the host as a relay with an empty
        // inner packet.
        assertEquals(Bridge.MAX_UNANSWERED, bridge.count)
        // The host is told the first slot closed, then the new one's hello goes up.
        assertEquals(listOf(1 to 0, Bridge.MAX_UNANSWERED + 1 to 62), up.map { it.slot to it.inner.size })
        // Narrowing the grant closes the slots of the kinds taken away.
        bridge.limit(LinkKind.WIFI_AWARE.bit, 200)
        assertEquals(0, bridge.count)
    }
}
