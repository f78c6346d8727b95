package com.brariria.link

import kotlin.test.Test
import kotlin.test.assertEquals

class JoinTest {
    @Test
    fun `a joiner on a fresh invite gets in and a second one on the same token is denied`() {
        val set = Joined()
        assertEquals(JoinState.CONNECTED, set.joiner.info().state)
        assertEquals(listOf(JoinState.JOINING, JoinState.CONNECTED), set.joinerLog.states)
        val peer = set.hostLog.joined.single()
        assertEquals(set.joiner.id, peer.id)
        assertEquals("Phone", peer.name)
        assertEquals(Role.DECK_A, peer.surface)
        assertEquals(set.joiner.words, set.joiner.info().words)
        assertEquals(2, set.joiner.words.split(" ").size)

        val log = JoinerLog()
        val second = set.another(set.joiner.invite, log = log)
        set.net.run(500_000)
        assertEquals(JoinState.DENIED, second.info().state)
        assertEquals(1, set.hostLog.joined.size)
    }
}
