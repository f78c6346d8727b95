/*
 * Runs a host engine and a joiner engine in one process, linked by two loopback UDP sockets. A
 * receive thread per socket copies each datagram out and passes it to its engine's onPacket with a
 * Path for the sender, and a ticker thread calls tick on both engines about every 5 ms. The main
 * thread drives the session and polls engine state with waitFor between steps. Shutdown stops the
 * ticker, then closes the sockets, which ends the receive loops.
 */
package com.brariria.link.example

import com.brariria.link.Control
import com.brariria.link.DeckTrack
import com.brariria.link.DeckView
import com.brariria.link.HostEngine
import com.brariria.link.HostListener
import com.brariria.link.Invite
import com.brariria.link.JoinState
import com.brariria.link.JoinerEngine
import com.brariria.link.JoinerListener
import com.brariria.link.LinkKind
import com.brariria.link.Path
import com.brariria.link.PeerInfo
import com.brariria.link.PeerState
import com.brariria.link.Role
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The app's part, in one process: a host and a joiner, each on its own UDP socket on this
 * machine, join, move a control and press Play, load a deck, and leave.
 */
fun main() {
    val loopback = InetAddress.getLoopbackAddress()
    // Port 0 lets the system pick a free port; the host's port is read back for its LAN address.
    val hostSocket = DatagramSocket(0, loopback)
    val joinerSocket = DatagramSocket(0, loopback)

    /** A LAN path that sends datagrams from [socket] to [to]. */
    class UdpPath(val socket: DatagramSocket, val to: SocketAddress) : Path {
        override val kind = LinkKind.LAN
        // A failed send, for example after the socket is closed, returns false instead of
        // throwing.
        override fun send(packet: ByteArray): Boolean =
            runCatching { socket.send(DatagramPacket(packet, packet.size, to)) }.isSuccess
    }

    val host = HostEngine(object : HostListener {
        override fun onJoined(peer: PeerInfo) = println("host: ${peer.name} joined as ${peer.surface.label}")
    })
    // Set before newInvite, so the invite link can carry the address the joiner should reach.
    host.lanAddress = "${loopback.hostAddress}:${hostSocket.localPort}"
    val link = host.newInvite().toUri()
    println("host: invite $link")

    val invite = Invite.parseLink(link) ?: error("the invite link did not parse")
    val joiner = JoinerEngine(invite, Role.DECK_A, "Example phone", object : JoinerListener {
        override fun onStateChanged(state: JoinState) = println("joiner: $state")
        override fun onDecksChanged(decks: Map<Role, DeckView>) =
            decks.forEach { (deck, view) ->
                println("joiner: ${deck.label} holds \"${view.track.title}\", ${view.track.wave.size} wave bytes, playhead ${view.playhead?.positionMs}")
            }
    })
    val toHost = UdpPath(joinerSocket, hostSocket.localSocketAddress)

    // One receive thread per socket. The host keeps one path per sender address.
    val hostPaths = HashMap<SocketAddress, UdpPath>()
    // The buffer is reused for every datagram, so each packet is copied out at its received
    // length; closing the socket makes receive throw, which ends the loop.
    fun receive(socket: DatagramSocket, onPacket: (SocketAddress, ByteArray) -> Unit) = thread {
        val buffer = ByteArray(2048)
        while (!socket.isClosed) {
            val datagram = DatagramPacket(buffer, buffer.size)
            if (runCatching { socket.receive(datagram) }.isFailure) break
            onPacket(datagram.socketAddress, datagram.data.copyOf(datagram.length))
        }
    }
    // getOrPut keeps one UdpPath per sender address, so repeated packets from a peer arrive on the
    // same Path object.
    val receivers = listOf(
        receive(hostSocket) { from, packet -> host.onPacket(hostPaths.getOrPut(from) { UdpPath(hostSocket, from) }, packet) },
        receive(joinerSocket) { _, packet -> joiner.onPacket(toHost, packet) },
    )
    val running = AtomicBoolean(true)
    val ticker = thread {
        while (running.get()) {
            host.tick()
            joiner.tick()
            Thread.sleep(5)
        }
    }

    // Adding the path starts the join; waitFor then polls until the joiner reports CONNECTED or
    // five seconds pass.
    joiner.addPath(toHost)
    waitFor { joiner.info().state == JoinState.CONNECTED }
    println("joiner: shows \"${joiner.words}\"")

    val crossfader = Control.id(Role.MIXER, Control.CROSSFADER)
    val play = Control.id(Role.DECK_A, Control.PLAY)
    val playing = Control.id(Role.DECK_A, Control.PLAYING)
    joiner.input(crossfader, 0.5f, reliable = true)
    // A press and release of Play; the wait below checks that the joiner's PLAYING control has
    // become 1.
    joiner.input(play, 1f, reliable = true)
    joiner.input(play, 0f, reliable = true)
    val wave = ByteArray(200) { (it % 64).toByte() }
    host.setDeckTrack(Role.DECK_A, DeckTrack(1, "Example track", "Example artist", 240_000, 124f, wave))
    host.setDeckPosition(Role.DECK_A, 30_000, 1f, true)
    // The detail waveform comes with the track; the whole overview follows as a share.
    waitFor {
        val deck = joiner.decks()[Role.DECK_A]
        // All three must hold at once: a playhead has arrived, all 200 wave bytes are there, and
        // deck A is playing.
        deck?.playhead != null && deck.track.wave.size == wave.size && joiner.controls()[playing] == 1f
    }

    for ((side, values) in listOf("host" to host.controls(), "joiner" to joiner.controls()))
        println("$side: crossfader ${values[crossfader]}, deck A playing ${values[playing]}")
    val deck = joiner.decks().getValue(Role.DECK_A)
    // positionAt takes a time in microseconds, hence nanoTime divided by 1000.
    println("joiner: deck A \"${deck.track.title}\" by ${deck.track.artist}, ${deck.track.bpm} bpm, " +
        "${deck.track.wave.size} wave bytes, at ${deck.playhead!!.positionAt(System.nanoTime() / 1000).toInt()} ms")

    joiner.leave()
    waitFor { host.peers().none { it.state == PeerState.CONNECTED } }
    println("host: peers ${host.peers().map { "${it.name} ${it.state}" }}")
    println("joiner: ${joiner.info().state}")

    // The ticker stops before the sockets close; closing then makes each blocked receive throw, so
    // both receive threads exit and can be joined.
    running.set(false)
    ticker.join()
    hostSocket.close()
    joinerSocket.close()
    receivers.forEach { it.join() }
}

/** Waits up to five seconds for [done]. */
private fun waitFor(done: () -> Boolean) {
    // The deadline is wall-clock time; check throws with "timed out" once it passes while done is
    // still false.
    val until = System.currentTimeMillis() + 5_000
    while (!done()) {
        check(System.currentTimeMillis() < until) { "timed out" }
        Thread.sleep(10)
    }
}
