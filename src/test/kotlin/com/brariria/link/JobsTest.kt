/*
 * End-to-end tests on the simulated network of the Joined fixture, where a host and a connected
 * joiner run under set.net and time moves only through net.run, in microseconds. They cover shared
 * controls and freezing, deck tracks and playheads, shares, commands, audio streaming with resend,
 * mixer levels, bridging for a third device, and how sessions end.
 */
package com.brariria.link

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class JobsTest {
    private val play = Control.id(Role.DECK_A, Control.PLAY)
    private val playing = Control.id(Role.DECK_A, Control.PLAYING)
    private val crossfader = Control.id(Role.MIXER, Control.CROSSFADER)
    private val mainLevel = Control.id(Role.MIXER, Control.MAIN_LEVEL)

    @Test
    fun `controls are shared by the host and every surface`() {
        val set = Joined()
        val mixer = set.another()
        // Half a second lets the second surface finish joining before any input goes out.
        set.net.run(500_000)
        set.joiner.input(play, 1f, true)
        // A press then release of Play leaves PLAYING at 1 on every side.
        set.joiner.input(play, 0f, true)
        mixer.input(crossfader, 0.5f, true)
        set.host.setState(mainLevel, 0.7f)
        set.net.run(100_000)
        for (values in listOf(set.host.controls(), set.joiner.controls(), mixer.controls())) {
            assertEquals(1f, values[playing])
            assertEquals(0.5f, values[crossfader])
            assertEquals(0.7f, values[mainLevel])
        }
        // While frozen, the host keeps 0.5 whether the change comes from a surface or from the
        // host's own input.
        set.host.frozen = true
        mixer.input(crossfader, -0.5f, true)
        set.host.input(crossfader, 0f, true)
        set.net.run(500_000)
        assertEquals(0.5f, set.host.controls()[crossfader])
        assertEquals(0.5f, mixer.controls()[crossfader])

        set.host.frozen = false
        set.joiner.sendEvent(crossfader, 0.3f, true)
        set.net.run(100_000)
        assertEquals(0.3f, mixer.controls()[crossfader])
        // Restore sets mainLevel on the host at once and drops the 0xffff entry.
        set.host.restore(mapOf(mainLevel to 0.2f, 0xffff to 1f), emptyMap())
        assertEquals(0.2f, set.host.controls()[mainLevel])
        assertEquals(null, set.host.controls()[0xffff])
        // The mixer is checked only after 2.1 s run in 50 ms steps.
        set.net.run(2_100_000, step = 50_000)
        assertEquals(0.2f, mixer.controls()[mainLevel])
    }

    @Test
    fun `a joiner holds each deck's track, waveform and an advancing playhead`() {
        val set = Joined()
        val wave = ByteArray(300) { it.toByte() }
        set.host.setDeckTrack(Role.DECK_A, DeckTrack(5, "Title", "Artist", 180_000, 124f, wave))
        set.host.setDeckPosition(Role.DECK_A, 10_000, 1f, true)
        set.net.run(300_000)
        val deck = assertNotNull(set.joiner.decks()[Role.DECK_A])
        assertEquals("Title", deck.track.title)
        assertEquals(124f, deck.track.bpm)
        assertContentEquals(wave, deck.track.wave)
        val playhead = assertNotNull(deck.playhead)
        assertTrue(playhead.playing)
        val at = playhead.positionAt(set.net.now)
        set.net.run(1_000_000)
        val later = set.joiner.decks().getValue(Role.DECK_A).playhead!!.positionAt(set.net.now)
        // One second of network time moves the playhead by 1_000 ms, within 5.
        assertEquals(at + 1_000, later, 5.0)
    }

    @Test
    fun `a share arrives whole, and a share to one peer reaches only it`() {
        val set = Joined()
        val otherLog = JoinerLog()
        val other = set.another(log = otherLog)
        set.net.run(500_000)
        // By chunkCount, 5_000 bytes is 42 chunks of at most 120.
        val blob = ByteArray(5_000) { (it * 7).toByte() }
        set.host.share(3, blob)
        set.host.shareTo(set.joiner.id, 4, byteArrayOf(1, 2, 3))
        set.net.run(1_000_000)
        assertContentEquals(blob, set.joinerLog.shared[3])
        assertContentEquals(blob, otherLog.shared[3])
        assertContentEquals(byteArrayOf(1, 2, 3), set.joinerLog.shared[4])
        // The other joiner gets the broadcast share but not the one sent only to set.joiner.
        assertEquals(setOf(3), otherLog.shared.keys)
    }

    @Test
    fun `commands reach the other side`() {
        val set = Joined()
        set.host.command(set.joiner.id, 7, 0x1ff, "load")
        set.joiner.command(9, 2, "next")
        set.net.run(100_000)
        // The 0x1ff argument arrives as 0xff, its low byte; the host's log adds the sender's id
        // first.
        assertEquals(listOf(listOf<Any>(7, 0xff, "load")), set.joinerLog.commands)
        assertEquals(listOf(listOf<Any>(set.joiner.id, 9, 2, "next")), set.hostLog.commands)
    }

    @Test
    fun `listened audio streams to the joiner and a dropped block is resent`() {
        val set = Joined()
        set.joiner.setListen(setOf(AudioBus.MAIN))
        set.joiner.sendAudioNeed(60_000)
        set.net.run(100_000)
        assertEquals(AudioBus.MAIN.bit, set.host.audioListeners())
        assertEquals(listOf(60_000L), set.host.audioNeeds())
        var audio = 0
        // The third audio packet the host sends is dropped, so only nine blocks arrive during the
        // loop.
        set.ends.first.drop = { Wire.kind(it) == Wire.KIND_AUDIO && ++audio == 3 }
        val start = set.net.now + 200_000
        for (block in 0L until 10) {
            // Blocks are stamped 5_000 apart, starting 200_000 ahead of now.
            set.host.sendAudio(AudioBus.MAIN, block, 1, start + block * 5_000, 0, byteArrayOf(block.toByte()))
            set.host.flushAudio()
            set.net.flush()
        }
        assertEquals(9, set.joinerLog.audio.size)
        set.net.run(50_000)
        assertEquals((0L until 10).toList(), set.joinerLog.audio.map { it.block }.sorted())
        // After 50_000 more the missing block 2 is resent, so it arrives last and all ten are
        // there.
        assertContentEquals(byteArrayOf(2), set.joinerLog.audio.last().data)
    }

    @Test
    fun `a mixer surface reads the host's levels until they go stale`() {
        val set = Joined(role = Role.MIXER)
        val levels = Levels(10, 20, 30, 40, 50, 60)
        set.host.setLevels(levels)
        set.net.run(10_000)
        assertEquals(levels, set.joiner.levels())
        set.net.run(600_000)
        // With no new levels for 600_000, the joiner's reading falls back to Levels.SILENT.
        assertEquals(Levels.SILENT, set.joiner.levels())
    }

    @Test
    fun `a joiner bridges Bluetooth for a third device that the host does not reach`() {
        val set = Joined()
        val offer = LinkKind.BLUETOOTH.bit or LinkKind.WIFI_AWARE.bit
        // The host takes only LAN links, so the third device on Bluetooth reaches it only through
        // the joiner's bridge.
        set.host.linkKinds = LinkKind.LAN.bit
        set.joiner.offerBridge(offer, always = false)
        set.net.run(100_000)
        assertEquals(offer, set.host.peers().single().bridging)
        assertEquals(offer, set.joiner.info().bridgeKinds)
        val invite = set.host.newInvite()
        set.net.run(100_000)
        assertTrue(set.joiner.isValidBridgeProof(invite.awareProof()))
        // The proof from the host's invite passes; an arbitrary 16 bytes do not.
        assertFalse(set.joiner.isValidBridgeProof(ByteArray(16)))

        val thirdLog = JoinerLog()
        val third = JoinerEngine(invite, Role.DECK_B, "Watch", thirdLog, set.net.micros)
        val (bridgeEnd, thirdEnd) = set.net.pipes(LinkKind.BLUETOOTH, set.joiner::onDownstream, third::onPacket)
        set.net.tickers += third::tick
        third.addPath(thirdEnd)
        set.net.run(1_000_000)
        assertEquals(JoinState.CONNECTED, third.info().state)
        val served = set.host.peers().single { it.id == third.id }
        // The host sees the third peer's single link as running via the bridging joiner.
        assertEquals(set.joiner.id, served.links.single().via)
        set.host.command(third.id, 1, 2, "via")
        set.net.run(100_000)
        assertEquals(listOf(listOf<Any>(1, 2, "via")), thirdLog.commands)
        assertEquals(1, set.joiner.info().bridged)
        assertTrue(bridgeEnd.kind == LinkKind.BLUETOOTH)
    }

    @Test
    fun `leaving, removal and silence end sessions on both sides`() {
        val set = Joined()
        val info = set.joiner.info().links.single()
        assertEquals(LinkKind.LAN, info.kind)
        assertNotNull(info.rttMs)
        assertEquals(0, set.host.peers().single().links.single().lossPercent)

        set.joiner.leave()
        set.net.run(100_000)
        assertEquals(JoinState.ENDED, set.joiner.info().state)
        assertTrue(set.host.peers().none { it.state == PeerState.CONNECTED })

        val removed = set.another()
        set.net.run(500_000)
        set.host.remove(removed.id)
        set.net.run(100_000)
        assertEquals(JoinState.ENDED, removed.info().state)

        val silent = JoinerEngine(set.host.newInvite(), Role.MIXER, "Tablet", JoinerLog(), set.net.micros)
        val (hostEnd, joinerEnd) = set.net.join(set.host, silent)
        set.net.run(500_000)
        hostEnd.cut = true
        joinerEnd.cut = true
        // With both ends cut, the host marks the peer OFFLINE within 4 s.
        set.net.run(4_000_000, step = 100_000)
        assertEquals(PeerState.OFFLINE, set.host.peers().single { it.id == silent.id }.state)
        set.net.run(27_000_000, step = 100_000)
        // After 31 s of silence the joiner is LOST and the host marks the peer LEFT; 10 s later
        // the host has dropped it.
        assertEquals(JoinState.LOST, silent.info().state)
        assertEquals(PeerState.LEFT, set.host.peers().single { it.id == silent.id }.state)
        set.net.run(10_000_000, step = 100_000)
        assertTrue(set.host.peers().none { it.id == silent.id })
    }
}
