/*
 * Tests admission: a fresh invite token admits one joiner and denies a second on the same token,
 * revoked invites hold new joiners back until added again, guest invites are rate-limited, and a
 * replayed hello admits nobody.
 */
package com.brariria.link

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class JoinTest {
    @Test
    fun `a joiner on a fresh invite gets in and a second one on the same token is denied`() {
        val set = Joined()
        assertEquals(JoinState.CONNECTED, set.joiner.info().state)
        // The joiner's log saw JOINING then CONNECTED, with nothing between.
        assertEquals(listOf(JoinState.JOINING, JoinState.CONNECTED), set.joinerLog.states)
        val peer = set.hostLog.joined.single()
        assertEquals(set.joiner.id, peer.id)
        assertEquals("Phone", peer.name)
        assertEquals(Role.DECK_A, peer.surface)
        assertEquals(set.joiner.words, set.joiner.info().words)
        // The words shown on the joiner are two, split by a space.
        assertEquals(2, set.joiner.words.split(" ").size)

        val log = JoinerLog()
        val second = set.another(set.joiner.invite, log = log)
        set.net.run(500_000)
        assertEquals(JoinState.DENIED, second.info().state)
        // The denied joiner never reaches the host's joined log.
        assertEquals(1, set.hostLog.joined.size)
    }

    @Test
    fun `revoked invites let nobody new in until they are added again`() {
        val set = Joined()
        val kept = set.host.newInvite()
        set.host.revokeInvites()
        val late = set.another(kept)
        set.net.run(1_000_000)
        // With its token revoked, the late joiner stays CONNECTING for a full second.
        assertEquals(JoinState.CONNECTING, late.info().state)
        // Adding the kept token back, beside a 3-byte token, lets it in.
        set.host.addInvites(listOf(kept.token, ByteArray(3)))
        set.net.run(500_000)
        assertEquals(JoinState.CONNECTED, late.info().state)

        // A guest invite is minted for a live joiner, but not twice in quick succession.
        val guest = assertNotNull(set.host.newInviteFor(set.joiner.id))
        // A second guest invite for the same joiner right away, or one for an id no peer has,
        // returns null.
        assertNull(set.host.newInviteFor(set.joiner.id))
        assertNull(set.host.newInviteFor(12345))
        val invited = set.another(guest)
        set.net.run(500_000)
        assertEquals(JoinState.CONNECTED, invited.info().state)
    }

    @Test
    fun `a replayed hello admits nobody`() {
        val set = Joined()
        val hellos = ArrayList<ByteArray>()
        val joiner = JoinerEngine(set.host.newInvite(), Role.MIXER, "Tablet", JoinerLog(), set.net.micros)
        val (_, joinerEnd) = set.net.pipes(LinkKind.LAN, set.host::onPacket, joiner::onPacket)
        // The drop hook records every hello but returns false, so none is actually dropped.
        joinerEnd.drop = { if (Wire.kind(it) == Wire.KIND_HELLO) hellos.add(it); false }
        set.net.tickers += joiner::tick
        joiner.addPath(joinerEnd)
        set.net.run(500_000)
        assertEquals(JoinState.CONNECTED, joiner.info().state)
        joiner.leave()
        set.net.run(100_000)
        val (replayEnd, _) = set.net.pipes(LinkKind.LAN, set.host::onPacket) { _, _ -> }
        set.host.onPacket(replayEnd, hellos.first())
        set.net.run(100_000)
        // After the replay, joined still holds only set.joiner and the tablet, and peers lists
        // only set.joiner.
        assertEquals(2, set.hostLog.joined.size)
        assertEquals(listOf(set.joiner.id), set.host.peers().map { it.id })
    }
}
