package com.brariria.link

import java.security.MessageDigest
import java.util.EnumMap
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToLong

/** Id reserved for the host. */
const val HOST_ID = 0

/**
 * The host: holds the shared performance state, admits surfaces, applies every input locally
 * and replicates the observable state to all of them.
 */
class HostEngine(
    private val listener: HostListener,
    private val micros: () -> Long = systemMicros,
    privateKey: ByteArray? = null,
    private val random: (Int) -> ByteArray = { Crypto.randomBytes(it) },
    /** The set id to reuse; a random one is drawn when absent. */
    givenSetId: ByteArray? = null,
) {
    /** The 8-byte identifier of this set. */
    val setId: ByteArray = givenSetId?.copyOf()?.also { require(it.size == Invite.SET_ID_SIZE) } ?: random(Invite.SET_ID_SIZE)

    private val keyPair: Crypto.KeyPair = privateKey?.let { Crypto.keyPair(it) } ?: Crypto.generateKeyPair()
    // A copy, so callers cannot alter the held key.
    val hostKey: ByteArray get() = keyPair.publicKey.copyOf()

    private val lock = Any()
    private val callbacks = Callbacks()

    private class ActiveToken(
        val token: ByteArray,
        val createdAt: Long,
        /** Guest-issued tokens name their issuer. */
        val owner: Int? = null,
    ) {
        /** Who consumed it. Set only when a join with it is accepted; a refused holder sets nothing. */
        var usedBy: String? = null
    }
    private val tokens = ArrayList<ActiveToken>()
    // Insertion order is admission order, which decides who gets a bridge seat first.
    private val peers = LinkedHashMap<Int, Peer>()
    /** Joiner keys already seen in an accepted hello, so a hello cannot be replayed. */
    private val seenJoinerKeys = LinkedHashSet<String>()
    private class Peer(
        val conn: Connection,
        var surface: Role,
        val name: String,
        /** The token this surface joined with. */
        val token: ActiveToken,
        var state: PeerState = PeerState.CONNECTED,
        var latency: Double = -1.0,
        val hand: HandTiming = HandTiming(),
        /** Surface changes are state, not events: the newest one wins. */
        var surfaceSeq: Long = 0,
        var eventBudget: Int = EVENT_BUDGET,
        var eventBudgetAt: Long = Long.MIN_VALUE / 2,
        var endedAt: Long = 0,
    ) {
        val order = EventOrder()
        /** Audio listening is state, not events — newest wins. */
        var listen = 0
        var listenSeq: Long = 0
        /** The most recent tolerance this surface reported, and when. */
        var need = 0L
        var needSeq: Long = 0
        // Starting at Long.MIN_VALUE / 2 keeps now - needAt from overflowing. It also leaves a new
        // peer's tolerance outside NEED_FRESH until the peer reports one.
        var needAt = Long.MIN_VALUE / 2
        /** Shares sent to this surface alone, overriding the set-wide share of the same channel. */
        val own = HashMap<Int, Shared>()
        var chunkBudget = CHUNK_BUDGET
        var chunkBudgetAt: Long = Long.MIN_VALUE / 2
        var resendBudget = RESEND_BUDGET
        var resendBudgetAt: Long = Long.MIN_VALUE / 2
        /** One batcher per bus. */
        val audioOut = Array(AudioBus.entries.size) {
            AudioBundler { packet, everyPath, now -> conn.sendAudio(packet, now, everyPath) }
        }
        var commandBudget = COMMAND_BUDGET
        var commandBudgetAt: Long = Long.MIN_VALUE / 2
        var inviteAt: Long = Long.MIN_VALUE / 2
        /** The bridging this peer last offered, whether it stays on, and the sequence of the
         *  newest offer, so a stale one cannot overwrite it. */
        var offer = 0
        var offerAlways = false
        var offerSeq: Long = 0
        /** The kinds this peer is granted to bridge. */
        var bridgeKinds = 0
        /** What we last sent this peer, so a grant only goes out when it changes. */
        var grantSent = 0
        var proofsSent = emptyList<ByteArray>()
    }

    /** A path riding another joiner's link to the host. */
    private inner class RelayPath(
        /** The bridging peer's connection id. */
        val bridge: Int,
        val slot: Int,
        override val kind: LinkKind,
    ) : Path {
        override val via get() = bridge

        override fun send(packet: ByteArray): Boolean {
            synchronized(lock) {
                // Sending fails once the bridge has lost its grant or is gone.
                val peer = peers[bridge]?.takeIf { it.bridgeKinds != 0 } ?: return false
                return peer.conn.sendRaw(Wire.relay(slot, kind, packet), micros())
            }
        }

        override fun equals(other: Any?) =
            other is RelayPath && other.bridge == bridge && other.slot == slot && other.kind == kind

        /**
         * Built from the same three fields as equals, so equal paths hash alike.
         */
        override fun hashCode() = (bridge * 31 + slot) * 31 + kind.hashCode()

        override fun toString() = "$kind via $bridge slot $slot"
    }

    /** Creates a join invitation and registers its credential before returning it.
     *  @param role the surface pre-selected for whoever scans this invitation. */
    fun newInvite(role: Role? = null): Invite = locked {
        val now = micros()
        expireTokens(now)
        val active = ActiveToken(random(Invite.TOKEN_SIZE), now)
        tokens.add(active)
        // Over the cap, guest-issued tokens go first, then the oldest.
        while (tokens.size > 64) tokens.remove(tokens.firstOrNull { it.owner != null } ?: tokens.first())
        // A new token changes the proofs carried in grants, so bridges are granted again.
        updateBridges(now)
        Invite(setId, hostKey, active.token, role, lanAddress)
    }

    /**
     * An invitation minted on behalf of a live joiner, registered tagged with its issuer.
     *
     * Null for a peer that is not live, or one asking again within [GUEST_INVITE_GAP].
     */
    fun newInviteFor(peerId: Int, role: Role? = null): Invite? = locked {
        val issuer = peers[peerId]?.takeIf { it.state in LIVE } ?: return@locked null
        val now = micros()
        // inviteAt starts at Long.MIN_VALUE / 2, so a peer's first request passes. After that,
        // requests less than 0.3 s apart are refused.
        if (now - issuer.inviteAt < GUEST_INVITE_GAP) return@locked null
        issuer.inviteAt = now
        expireTokens(now)

        // Only the issuer's newest unused token is kept besides the new one.
        val held = tokens.filter { it.owner == peerId && it.usedBy == null }
        // Tokens are appended in creation order, so dropLast(1) keeps the newest. With the one
        // added below, an issuer holds at most two unused tokens; used ones are not touched.
        if (held.size >= 2) tokens.removeAll(held.dropLast(1).toSet())

        val active = ActiveToken(random(Invite.TOKEN_SIZE), now, peerId)
        tokens.add(active)
        updateBridges(now)
        Invite(setId, hostKey, active.token, role, lanAddress)
    }

    /** Registers previously issued tokens again, skipping malformed ones and duplicates. */
    fun addInvites(tokens: List<ByteArray>) = locked {
        val now = micros()
        for (token in tokens) {
            if (token.size != Invite.TOKEN_SIZE) continue
            if (this.tokens.none { it.token.contentEquals(token) })
                this.tokens.add(ActiveToken(token.copyOf(), now))
        }
        updateBridges(now)
    }

    /**
     * Seeds a restored set's controls and deck tracks, then reports the controls to the listener.
     *
     * Values for controls the engine does not hold are dropped.
     */
    fun restore(controls: Map<Int, Float>, decks: Map<Role, DeckTrack>): Unit = locked {
        for ((id, value) in controls.toSortedMap()) {
            // Non-finite values are dropped.
            if (value.isFinite() && state[id] != null) state[id] = value
        }
        for ((deck, t) in decks) {
            if (!deck.isDeck) continue
            deckTracks[deck] = t
            // A wave longer than the detail bins is also shared as an overview.
            if (t.wave.size > Msg.MAX_WAVE)
                shareNow(OverviewShare.channel(deck), OverviewShare.pack(t.serial and 0xffff, t.wave))
        }
        val snap = state.snapshot()
        callbacks.add { listener.onControlsChanged(snap) }
    }

    fun revokeInvites() = locked {
        tokens.clear()
        updateBridges(micros())
    }

    /** Whether an advertisement proof matches a current token or a live peer's token. */
    fun isValidAwareProof(proof: ByteArray): Boolean = locked {
        expireTokens(micros())
        // A used token's proof keeps matching while its peer is live, even after the token has
        // expired from tokens.
        val candidates = tokens + peers.values
            .filter { it.state in LIVE }.map { it.token }
        // MessageDigest.isEqual is used so the comparison time does not depend on where the bytes
        // differ.
        candidates.any { MessageDigest.isEqual(Invite.awareProof(setId, it.token), proof) }
    }

    // Tokens last 60 s (60,000,000 µs).
    private fun expireTokens(now: Long) {
        // Tokens live for a minute.
        tokens.removeAll { now - it.createdAt > Timing.TOKEN_TTL }
        // An unused guest token goes once its issuer is no longer live.
        tokens.removeAll { t -> t.owner != null && t.usedBy == null && peers[t.owner]?.state !in LIVE }
    }

    /** Verifies and applies one inbound packet. */
    fun onPacket(path: Path, packet: ByteArray) = locked {
        val now = micros()
        if (Wire.kind(packet) == Wire.KIND_RELAY) onRelay(path, packet, now) else receive(path, packet, now)
    }

    private fun receive(path: Path, packet: ByteArray, now: Long) {
        // Relayed inner packets pass through here too, so this limit covers them as well.
        if (packet.size > MAX_PACKET) return
        when (Wire.kind(packet)) {
            Wire.KIND_HELLO -> onHello(path, packet, now)
            Wire.KIND_SEALED, Wire.KIND_SEALED_RELIABLE -> {
                val header = try { Wire.parseSealedHeader(packet) } catch (e: MalformedPacket) { return }
                val peer = peers[header.connId] ?: return
                val msg = peer.conn.receive(path, packet, header, now)
                // The connection sees the packet before this check, so an ended peer's traffic
                // still reaches it while tick waits for its unacknowledged messages.
                if (peer.state == PeerState.LEFT || peer.state == PeerState.REFUSED) return
                // A peer heard again after going offline is back: repaint it.
                if (peer.state == PeerState.OFFLINE && peer.conn.lastRx == now) {
                    peer.state = PeerState.CONNECTED
                    sendSnapshot(peer, now)
                    changed()
                }
                if (msg == null) return
                when (msg) {
                    is Msg.Event -> {
                        // Gestures count only from a connected surface, and not while frozen.
                        if (peer.state != PeerState.CONNECTED || frozen) return
                        if (!Control.isInput(msg.control)) return
                        if (!msg.value.isFinite()) return
                        // The budget resets once a second has passed since the window opened; it
                        // is not a sliding window.
                        if (now - peer.eventBudgetAt >= 1_000_000) {
                            peer.eventBudgetAt = now
                            peer.eventBudget = EVENT_BUDGET
                        }
                        // Past 400 events in the window, changesState is false, which turns off
                        // forwarding in input for events still applied.
                        val changesState = peer.eventBudget > 0
                        // Over budget, a reliable event is still applied but not forwarded;
                        // an unreliable one is dropped.
                        if (!changesState && !peer.conn.lastReliable) return
                        if (changesState) peer.eventBudget--
                        val lat = now - msg.hostTime
                        // Only plausible delays feed the latency estimate.
                        if (abs(lat) <= 1_000_000L) {
                            // The estimate moves a sixteenth of the way toward each sample: at
                            // 20,000 µs, a 36,000 µs sample gives 21,000. A negative latency means
                            // there is no sample yet, so the first sample is taken as is.
                            peer.latency = if (peer.latency < 0) lat.toDouble() else peer.latency + (lat - peer.latency) / 16
                            // Hand timing is sampled from unreliable events only.
                            if (!peer.conn.lastReliable) peer.hand.heard(lat, now)
                        }
                        val reliable = peer.conn.lastReliable
                        // The peer's stamp is clamped into a window around now; hand gestures
                        // add the surface's measured extra delay.
                        val sentAt = msg.hostTime.coerceIn(now - MAX_EVENT_AGE, now + MAX_EVENT_LEAD) +
                            if (Control.isHand(msg.control)) peer.hand.extra(now) else 0L
                        // Only the values the per-surface ordering admits are applied.
                        for (value in peer.order.admit(msg.control, peer.conn.lastSeq, msg.value)) {
                            input(peer.conn.connId, ReceivedEvent(msg.control, value, sentAt, now, path.kind), reliable, now, changesState)
                        }
                    }
                    is Msg.Surface ->
                        // The newest surface selection wins.
                        if (peer.conn.lastSeq > peer.surfaceSeq) {
                            peer.surfaceSeq = peer.conn.lastSeq
                            if (peer.surface != msg.role) {
                                peer.surface = msg.role
                                changed()
                            }
                        }
                    is Msg.Bye -> {
                        peer.state = PeerState.LEFT
                        peer.endedAt = now
                        releaseHolds(peer.conn.connId, now)
                        updateBridges(now)
                        changed()
                    }
                    is Msg.Listen ->
                        // State, not an event: the newest selection wins.
                        if (peer.conn.lastSeq > peer.listenSeq) {
                            peer.listenSeq = peer.conn.lastSeq
                            if (peer.listen != msg.mask) {
                                peer.listen = msg.mask
                                changed()
                            }
                        }
                    // The newest reported tolerance counts.
                    is Msg.AudioNeed ->
                        if (peer.conn.lastSeq > peer.needSeq) {
                            peer.needSeq = peer.conn.lastSeq
                            // Tolerances are clamped to 0–1 s.
                            peer.need = msg.micros.toLong().coerceIn(0L, MAX_NEED)
                            peer.needAt = now
                        }
                    // Shares are served only to a connected peer.
                    is Msg.ShareWant ->
                        if (peer.state == PeerState.CONNECTED) sendChunks(peer, msg, now)
                    is Msg.AudioMissing ->
                        if (peer.state == PeerState.CONNECTED) resendAudio(peer, msg, now)
                    // Forwarded to the host application, never executed here.
                    is Msg.Command -> if (peer.state == PeerState.CONNECTED) {
                        // Commands beyond 20 in a one-second window are dropped without a reply.
                        if (now - peer.commandBudgetAt >= 1_000_000) {
                            peer.commandBudgetAt = now
                            peer.commandBudget = COMMAND_BUDGET
                        }
                        if (peer.commandBudget > 0) {
                            peer.commandBudget--
                            val id = peer.conn.connId
                            callbacks.add { listener.onCommand(id, msg.kind, msg.arg, msg.text) }
                        }
                    }
                    is Msg.BridgeOffer ->
                        if (peer.conn.lastSeq > peer.offerSeq) {
                            peer.offerSeq = peer.conn.lastSeq
                            peer.offer = msg.kinds
                            peer.offerAlways = msg.always
                            // Force a fresh grant to this peer.
                            peer.grantSent = -1
                            updateBridges(now)
                            changed()
                        }
                    else -> Unit
                }
            }
        }
    }

    /** A relay frame from a bridging peer: either a slot closing (empty inner) or a relayed packet. */
    private fun onRelay(path: Path, packet: ByteArray, now: Long) {
        // A frame may be 5 bytes longer than receive accepts for its inner packet. A frame that
        // itself arrived over a relayed path is not unwrapped again, so relays do not nest.
        if (packet.size > MAX_PACKET + Wire.RELAY_HEADER || path is RelayPath) return
        val relay = try { Wire.parseRelay(packet) } catch (e: MalformedPacket) { return }
        // The frame must arrive on a path heard from a live bridging peer.
        val bridge = peers.values
            .firstOrNull { it.bridgeKinds != 0 && it.state in LIVE && it.conn.hasHeardOn(path) }
            ?: return
        val kind = LinkKind.fromWire(relay.kind) ?: return
        // Only kinds the bridge is granted for are accepted.
        if (kind.bit and bridge.bridgeKinds and Bridge.RELAYABLE == 0) return
        val via = RelayPath(bridge.conn.connId, relay.slot, kind)

        if (relay.inner.isEmpty()) {
            // The slot is closed unless some peer was heard on it recently.
            if (peers.values.none { it.conn.heardWithin(via, now, RELAY_BUSY) })
                closeRelay(via)
            return
        }
        when (Wire.kind(relay.inner)) {
            // A relayed hello needs no known connection, since it is what creates one.
            Wire.KIND_HELLO -> receive(via, relay.inner, now)
            Wire.KIND_SEALED, Wire.KIND_SEALED_RELIABLE -> {
                val header = try { Wire.parseSealedHeader(relay.inner) } catch (e: MalformedPacket) { return }
                // Traffic for an unknown connection: tell the bridge to close the slot.
                if (peers[header.connId] == null) { via.send(ByteArray(0)); return }
                receive(via, relay.inner, now)
            }
            else -> Unit
        }
    }

    /** Forgets one relayed path on every peer. */
    private fun closeRelay(path: RelayPath) {
        for (peer in peers.values) peer.conn.removePath(path)
        changed()
    }

    private fun closeRelays(bridgeId: Int) {
        for (peer in peers.values) {
            val relays = peer.conn.paths.keys.filter { it is RelayPath && it.bridge == bridgeId }
            for (p in relays) peer.conn.removePath(p)
        }
        changed()
    }

    /**
     * Decides which peers may bridge: at most [MAX_BRIDGES] at once, in admission order, and
     * those already bridging keep their seat. Each live peer is sent its grant when it changed.
     */
    private fun updateBridges(now: Long) {
        bridgesAt = now
        expireTokens(now)
        // This counts the seats held before the pass. Peers are visited in admission order, so a
        // seat freed during this pass can go to a later peer at once. An earlier peer gets it only
        // on a following pass, which tick runs at least every BRIDGES_INTERVAL.
        var admitting = peers.values.count { it.bridgeKinds != 0 }
        // Lazy, so proofs are computed only when some live peer is bridging.
        val proofs: List<ByteArray> by lazy { bridgeProofs() }
        for (peer in peers.values) {
            // Only kinds this host does not serve itself are worth relaying.
            val useful = peer.offer and kinds.inv() and Bridge.RELAYABLE
            val wanted = if (relaysAllowed && peer.state in LIVE) useful else 0
            val before = peer.bridgeKinds
            peer.bridgeKinds = when {
                wanted == 0 -> 0
                before != 0 -> wanted
                admitting < MAX_BRIDGES -> { admitting++; wanted }
                else -> 0
            }
            if (before != 0 && peer.bridgeKinds == 0) {
                admitting--
                closeRelays(peer.conn.connId)
            }
            if (peer.state !in LIVE) continue
            val payloads = if (peer.bridgeKinds != 0) proofs else emptyList()
            // Proofs are compared by content, so a grant is resent when the tokens behind them
            // change even though the kinds did not.
            if (peer.bridgeKinds != peer.grantSent || payloads.size != peer.proofsSent.size ||
                payloads.indices.any { i -> !payloads[i].contentEquals(peer.proofsSent[i]) }
            ) {
                peer.grantSent = peer.bridgeKinds
                peer.proofsSent = payloads
                peer.conn.send(Msg.BridgeGrant(peer.bridgeKinds, kinds, payloads), true, now, persistent = true, key = Bridge.RETRY_KEY)
            }
        }
    }

    /** Proofs for unused tokens, newest first, then live peers' tokens; at most 15. */
    private fun bridgeProofs(): List<ByteArray> {
        val recent = tokens.filter { it.usedBy == null }.sortedByDescending { it.createdAt }
        val lively = peers.values.filter { it.state in LIVE }.map { it.token }
        // Each proof is cut to its first PROOF_SIZE bytes.
        return (recent + lively).distinct().take(Msg.MAX_PROOFS).map {
            Invite.awareProof(setId, it.token).copyOf(Msg.PROOF_SIZE)
        }
    }

    private fun onHello(path: Path, packet: ByteArray, now: Long) {
        // The two leading bytes, set id (2–9), joiner key (10–41) and tag (42–45) make 46 bytes,
        // authenticated as aad below. The rest is sealed, and at least 16 sealed bytes are
        // required.
        if (packet.size < Wire.HELLO_HEADER + Crypto.TAG_SIZE) return
        expireTokens(now)
        // With no tokens no hello is considered at all, so after revokeInvites nobody new can
        // join.
        if (tokens.isEmpty()) return
        val reader = ByteReader(packet, 2)
        if (!reader.bytes(Invite.SET_ID_SIZE).contentEquals(setId)) return
        val joinerKey = reader.bytes(Crypto.KEY_SIZE)
        val tag = reader.bytes(Wire.HELLO_TAG)
        // The tag picks the token without attempting to open the packet once per token.
        val token = tokens.firstOrNull { Wire.helloTag(it.token, joinerKey).contentEquals(tag) } ?: return
        val identity = joinerKey.joinToString("") { "%02x".format(it) }
        // These cheap checks come before the hello budget and the key agreement, so replays and
        // hellos for another set spend neither.
        if (identity in seenJoinerKeys) return
        // A used token may still be presented, but refused peers are capped.
        if (token.usedBy != null && peers.values.count { it.state == PeerState.REFUSED } >= MAX_REFUSED) return
        // The budget is shared by all joiners: 20 hellos per one-second window, with a window
        // opening at the first hello after the previous one ended.
        if (now - helloBudgetAt >= 1_000_000) { helloBudgetAt = now; helloBudget = Timing.HELLO_BUDGET_PER_SECOND }
        if (helloBudget <= 0) return
        helloBudget--
        val secret = Crypto.agree(keyPair.privateKey, joinerKey) ?: return
        val aad = packet.copyOfRange(0, Wire.HELLO_HEADER)
        val sealed = packet.copyOfRange(Wire.HELLO_HEADER, packet.size)
        val keys = SessionKeys.derive(secret, token.token, keyPair.publicKey, joinerKey)
        val plaintext = Crypto.open(keys.toHost, Wire.nonce(Wire.DIR_TO_HOST, 0L), aad, sealed) ?: return
        val join = try { Msg.decode(plaintext) as? Msg.JoinRequest ?: return } catch (e: MalformedPacket) { return }
        // Connection id 0 marks the host's own inputs in input and releaseHolds, so a session
        // keyed 0 would be indistinguishable from the host. An id already in use is refused rather
        // than replacing the live peer.
        if (keys.connId == HOST_ID || peers.containsKey(keys.connId)) return
        // The key is recorded only after the hello opened correctly, so a hello failing any
        // earlier check cannot block a key. Refused joiners are recorded too.
        seenJoinerKeys.add(identity)
        // Insertion order is kept, so past 1024 the oldest key is dropped and could be accepted
        // again.
        if (seenJoinerKeys.size > 1024) seenJoinerKeys.remove(seenJoinerKeys.first())

        val conn = Connection(keys, isHost = true)
        conn.addPath(path, now)
        conn.heardHello(now)
        val peer = Peer(conn, join.role, join.name, token)
        peers[keys.connId] = peer

        // A refused peer stays in peers so its refusal can be delivered and acknowledged; tick
        // removes it once that is done or after FORGET_ENDED. Its token is left untouched.
        if (token.usedBy != null) {
            peer.state = PeerState.REFUSED
            peer.endedAt = now
            peer.conn.send(Msg.JoinResult(accepted = false, role = peer.surface), true, now, persistent = true)
            changed(); return
        }

        token.usedBy = identity  // only a success burns it
        peer.conn.send(Msg.JoinResult(accepted = true, role = peer.surface), true, now, persistent = true)
        sendSnapshot(peer, now)
        val joined = info(peer, now)
        callbacks.add { listener.onJoined(joined) }
        changed()
    }

    /** Re-sends all controls, deck tracks and share heads so a surface repaints its whole interface. */
    private fun sendSnapshot(peer: Peer, now: Long) {
        for ((id, value) in state.snapshot().toSortedMap())
            peer.conn.send(Msg.Event(now, id, value), reliable = true, now, persistent = true, key = id)
        for ((deck, track) in deckTracks) sendDeckTrack(peer, deck, track, now)
        // Set-wide shares and this peer's own.
        for (channel in (shares.keys + peer.own.keys).sorted()) {
            val s = shareFor(peer, channel) ?: continue
            sendHead(peer, channel, s, now)
        }
    }

    /** Which version of [channel] this peer is told about: its own, if it holds one. */
    private fun shareFor(peer: Peer, channel: Int) = peer.own[channel] ?: shares[channel]

    /** The set-wide shares, by channel. */
    private val shares = HashMap<Int, Shared>()

    /** One version counter across all channels and peers. */
    private var shareVersion = 0

    private fun sendHead(peer: Peer, channel: Int, s: Shared, now: Long) =
        peer.conn.send(Msg.ShareHead(channel, s.version, s.data.size), reliable = true, now, persistent = true, key = ShareKeys.head(channel))

    /** A pull for the version we hold is answered, within the chunk budget; anything else is ignored. */
    private fun sendChunks(peer: Peer, want: Msg.ShareWant, now: Long) {
        val s = shareFor(peer, want.channel) ?: return
        if (s.version != want.version) return
        if (now - peer.chunkBudgetAt >= 1_000_000) {
            peer.chunkBudgetAt = now
            peer.chunkBudget = CHUNK_BUDGET
        }
        for (bit in 0 until 64) {
            if (want.mask and (1L shl bit) == 0L) continue
            val chunk = want.from + bit
            // For example, from 10 with mask bits 0 and 2 asks for chunks 10 and 12. The first
            // chunk past the end, or past the budget, stops the whole request, and later bits are
            // not tried.
            if (chunk >= s.chunks || peer.chunkBudget <= 0) return
            peer.chunkBudget--
            peer.conn.sendBulk(Msg.ShareChunk(want.channel, s.version, chunk, s.chunk(chunk)), now)
        }
    }

    fun share(channel: Int, data: ByteArray) = locked { shareNow(channel, data) }

    private fun shareNow(channel: Int, data: ByteArray) {
        // Channels run 0–255 and data is at most 4,194,304 bytes (4 MiB). The data is copied, so
        // later changes by the caller do not reach peers.
        require(channel in 0 until 256 && data.size <= MAX_SHARE)
        // One counter for set-wide and per-peer shares means a version names exactly one share. A
        // pull for a version this peer is no longer told about is therefore ignored in sendChunks.
        shareVersion++
        val s = Shared(shareVersion, data.copyOf())
        shares[channel] = s
        val now = micros()
        // A peer holding its own share of this channel keeps it and is not told about the set-wide
        // one.
        for (peer in peers.values) if (peer.state in LIVE && channel !in peer.own)
            sendHead(peer, channel, s, now)
    }

    /** Shares [data] with one peer alone, overriding the set's share of that channel for it. */
    fun shareTo(peerId: Int, channel: Int, data: ByteArray): Unit = locked {
        require(channel in 0 until 256 && data.size <= MAX_SHARE)
        peers[peerId]?.takeIf { it.state in LIVE }?.also { peer ->
            shareVersion++
            val s = Shared(shareVersion, data.copyOf())
            peer.own[channel] = s
            sendHead(peer, channel, s, micros())
        }
    }

    private fun sendDeckTrack(peer: Peer, deck: Role, t: DeckTrack, now: Long) {
        // Only the low 16 bits of the serial go out, as in positions and overview shares.
        val serial = t.serial and 0xffff
        peer.conn.send(
            Msg.DeckTrack(deck, serial, t.title, t.artist, t.durationMs, t.bpm ?: Float.NaN, t.firstBeatMs, t.key),
            reliable = true, now, persistent = true, key = DeckKeys.track(deck),
        )
        peer.conn.send(
            Msg.DeckWave(deck, serial, squeezeWave(t.wave, Msg.MAX_WAVE)),
            reliable = true, now, persistent = true, key = DeckKeys.wave(deck),
        )
        // The overview is not in this burst: it rides the share plane.
    }

    /** The loaded track of each deck. */
    private val deckTracks = EnumMap<Role, DeckTrack>(Role::class.java)

    /**
     * Sets a deck's track and sends it to every live surface; its stored position is dropped.
     */
    fun setDeckTrack(deck: Role, track: DeckTrack): Unit = locked {
        require(deck.isDeck)
        deckTracks[deck] = track
        // A new track invalidates the old transport. The deck's position is not resent by tick
        // until setDeckPosition reports one.
        deckPositions.remove(deck)
        val now = micros()
        for (peer in peers.values) if (peer.state in LIVE) sendDeckTrack(peer, deck, track, now)
        // The overview goes through the share plane.
        if (track.wave.size > Msg.MAX_WAVE)
            shareNow(OverviewShare.channel(deck), OverviewShare.pack(track.serial and 0xffff, track.wave))
    }

    /** Latest deck transport, and when it was reported; [positionAt] extrapolates from the latter. */
    private val deckPositions = EnumMap<Role, Msg.DeckPosition>(Role::class.java)
    private val deckPositionsAt = EnumMap<Role, Long>(Role::class.java)

    private var positionsAt = Long.MIN_VALUE / 2

    /** Records a deck's transport. It is sent at once only on a play/pause, rate change or jump;
     * otherwise [tick] sends it periodically. */
    fun setDeckPosition(deck: Role, positionMs: Int, rate: Float, playing: Boolean) = locked {
        // Transport for a deck with no track is dropped.
        val track = deckTracks[deck] ?: return@locked
        val msg = Msg.DeckPosition(deck, track.serial and 0xffff, positionMs, rate, playing)
        val now = micros()
        // With no earlier sample the base is now; old is then null and the message is sent anyway.
        val baseAt = deckPositionsAt[deck] ?: now
        val old = deckPositions.put(deck, msg)
        deckPositionsAt[deck] = now
        // Extrapolate the last sample to now and compare that, so normal playback is not a jump.
        val jumped = old != null &&
            abs(positionMs.toLong() - positionAt(old, baseAt, now).positionMs) > JUMP_MS
        // With JUMP_MS at 40, take a deck last reported at 10,000 ms at rate 1.0 and reported
        // again 200 ms later at 10,230 ms. It is predicted at 10,200 ms, so being 30 ms off is not
        // a jump, and the update waits for tick.
        if (old == null || old.playing != playing || abs(old.rate - rate) > 0.001f || jumped)
            sendPosition(msg, now)
    }

    private var metersAt = Long.MIN_VALUE / 2
    private var metersSilent = false

    /** Publishes the mixer's meters to connected mixer surfaces, at most once per
     * [METERS_INTERVAL]. Silence is sent once and then held. */
    fun setLevels(levels: Levels) = locked {
        val now = micros()
        if (now - metersAt < METERS_INTERVAL) return@locked
        val silent = levels == Levels.SILENT
        // Repeated silence returns without moving metersAt, so silent readings do not delay the
        // next non-silent one.
        if (silent && metersSilent) return@locked
        metersAt = now
        metersSilent = silent
        val msg = Msg.Meters(levels)
        for (peer in peers.values) if (peer.state == PeerState.CONNECTED && peer.surface.isMixer)
            peer.conn.send(msg, reliable = false, now)
    }

    /** A stored position extrapolated from [at] to [now]. */
    private fun positionAt(msg: Msg.DeckPosition, at: Long, now: Long): Msg.DeckPosition {
        // A paused deck or a non-finite rate holds the last reported position.
        if (!msg.playing || !msg.rate.isFinite()) return msg
        val played = ((now - at).coerceAtLeast(0) / 1_000.0) * msg.rate
        // Elapsed µs become ms scaled by the rate, capped at 1,000,000 ms before narrowing to Int.
        // For example, 250 ms played at rate 0.5 moves the position 125 ms. A clock reading
        // earlier than the sample counts as no time passed.
        val step = min(played, 1_000_000.0).roundToLong().toInt()
        return Msg.DeckPosition(msg.deck, msg.serial, msg.positionMs + step, msg.rate, msg.playing)
    }

    private fun sendPosition(msg: Msg.DeckPosition, now: Long) {
        for (peer in peers.values) if (peer.state == PeerState.CONNECTED) {
            peer.conn.send(msg, reliable = false, now)
        }
    }

    /** All state lives here, so a reconnected surface is repainted by simply resending it. */
    private val state = SetState()

    fun setState(id: Int, value: Float) = setStates(listOf(id to value))

    /** Applies several state changes, then emits one `onControlsChanged`. */
    fun setStates(changes: List<Pair<Int, Float>>) = locked {
        val now = micros()
        var any = false
        for ((id, value) in changes) {
            val before = state[id] ?: continue   // unknown controls are skipped
            // Unchanged and non-finite values are not applied.
            if (before != value && value.isFinite()) {
                state[id] = value
                any = true
                for (peer in peers.values) if (peer.state in LIVE)
                    peer.conn.send(Msg.Event(now, id, value), reliable = true, now, key = id)
            }
        }
        if (any) { val snap = state.snapshot(); callbacks.add { listener.onControlsChanged(snap) } }
    }

    /** Which connection holds each channel's ECHO pad. */
    private val echoHolders = arrayOfNulls<Int>(Role.DECKS.size)
    /** The connection holding a beat FX pad, and which pad. */
    private var fxHolder: Pair<Int, Int>? = null

    private var helloBudget = Timing.HELLO_BUDGET_PER_SECOND
    private var helloBudgetAt = Long.MIN_VALUE / 2

    private var trickleAt = Long.MIN_VALUE / 2
    /** Where the next refresh pass starts. */
    private var trickleNext = 0

    /** Releases the ECHO and FX pads a departing connection was holding. */
    private fun releaseHolds(peerId: Int, now: Long) {
        for (ch in echoHolders.indices) {
            if (echoHolders[ch] == peerId) {
                val id = Control.echo(Role.deck(ch), Control.ECHO_ON)
                // From 0 means the host itself; value 0 releases the pad, applied and forwarded
                // like any reliable input.
                input(HOST_ID, ReceivedEvent(id, 0f, now, now, LinkKind.LOCAL), true, now)
            }
        }
        fxHolder?.takeIf { it.first == peerId }?.let { (_, pad) ->
            input(HOST_ID, ReceivedEvent(Control.id(Role.BEAT_FX, pad), 0f, now, now, LinkKind.LOCAL), true, now)
        }
    }

    private fun end(peer: Peer, now: Long) {
        releaseHolds(peer.conn.connId, now)
        peer.conn.send(Msg.Bye, true, now, persistent = true)
        peer.state = PeerState.LEFT
        peer.endedAt = now
        updateBridges(now)
    }

    /** Ends a peer's session. */
    fun remove(peerId: Int) = locked {
        val peer = peers[peerId]
        if (peer != null && peer.state != PeerState.LEFT && peer.state != PeerState.REFUSED) {
            end(peer, micros())
            changed()
        }
    }

    /** A gesture made on the host itself. */
    fun input(control: Int, value: Float, reliable: Boolean, at: Long? = null): Unit =
        locked {
            if (Control.isInput(control) && value.isFinite() && !frozen) {
                val now = micros()
                // A host stamp later than now is pulled back to now.
                input(HOST_ID, ReceivedEvent(control, value, min(at ?: now, now), now, LinkKind.LOCAL), reliable, now)
            }
        }

    /** The current control values. */
    fun controls(): Map<Int, Float> = locked { state.snapshot() }

    /** One input, wherever it came from. With [forward], resulting changes go out to live peers. */
    private fun input(from: Int, raw: ReceivedEvent, reliable: Boolean, now: Long, forward: Boolean = true) {
        if (frozen) return
        var ev = raw.copy(value = Control.clamp(raw.control, raw.value))
        val code = Control.code(ev.control)
        if (Control.section(ev.control) == Role.MIXER && Control.echoOffset(code) == Control.ECHO_ON) {
            val channel = Control.echoChannel(code)
            // Only a hold (ECHO_HELD) records the holder. Any other value on this control clears it,
            // so releaseHolds acts only for a connection still holding the pad.
            echoHolders[channel] = if (ev.value == Control.ECHO_HELD) from else null
            // ECHO_HELD marks a hold; it applies as plain 1.
            if (ev.value == Control.ECHO_HELD) ev = ev.copy(value = 1f)
        }
        if (Control.section(ev.control) == Role.BEAT_FX && Control.isFxPad(code)) {
            val pad = code
            // Any non-zero value claims the pad. A zero clears the holder only when it is for the
            // held pad.
            if (ev.value != 0f) fxHolder = from to pad
            else if (fxHolder?.second == pad) fxHolder = null
        }
        callbacks.add { listener.onEvent(from, ev) }
        var changes = state.apply(ev.control, ev.value)
        // A reliable event that changes nothing still echoes the current value.
        if (changes.isEmpty() && reliable && state.isSettable(ev.control))
            changes = listOf(ev.control to state[ev.control]!!)
        if (changes.isEmpty()) return
        if (forward) {
            for (peer in peers.values) if (peer.state in LIVE) for ((each, eachValue) in changes) {
                // Changes derived from the input always go reliably.
                val r = reliable || each != ev.control
                peer.conn.send(Msg.Event(now, each, eachValue), r, now, key = if (r) each else -1)
            }
        }
        val snap = state.snapshot()
        callbacks.add { listener.onControlsChanged(snap) }
    }

    /** Sends a control value to one live surface or, with null, to all of them. */
    fun sendEvent(peerId: Int?, control: Int, value: Float, reliable: Boolean) = locked {
        val now = micros()
        for (peer in peers.values) if (peer.state in LIVE && (peerId == null || peer.conn.connId == peerId)) {
            peer.conn.send(Msg.Event(now, control, value), reliable, now)
        }
    }

    /** Sends a command to one connected surface. */
    fun command(peerId: Int, kind: Int, arg: Int, text: String): Unit = locked {
        // kind and arg are cut to 8 bits.
        peers[peerId]?.takeIf { it.state == PeerState.CONNECTED }
            ?.conn?.send(Msg.Command(kind and 0xff, arg and 0xff, text), true, micros())
    }

    /** Which buses somebody connected is listening to, as a bitmask. Zero means nobody. */
    fun audioListeners(): Int = locked {
        peers.values.fold(0) { mask, peer ->
            if (peer.state == PeerState.CONNECTED) mask or peer.listen else mask
        }
    }

    /**
     * The recently reported playout tolerances of connected listeners.
     */
    fun audioNeeds(): List<Long> = locked {
        // Listeners that have not reported within 3 s, or that listen to nothing, are left out.
        val now = micros()
        peers.values
            .filter { it.state == PeerState.CONNECTED && it.listen != 0 && now - it.needAt < NEED_FRESH }
            .map { it.need }
    }

    /** The last [RECENT_AUDIO] blocks per bus, kept to answer resend requests. */
    private val recentAudio = Array(AudioBus.entries.size) { arrayOfNulls<AudioBlock>(RECENT_AUDIO) }

    /** Resends the cached blocks a surface reports missing, within its resend budget. */
    private fun resendAudio(peer: Peer, want: Msg.AudioMissing, now: Long) {
        // Only for a bus this surface is receiving.
        if (peer.listen and want.bus.bit == 0) return
        if (now - peer.resendBudgetAt >= 1_000_000) {
            peer.resendBudgetAt = now
            peer.resendBudget = RESEND_BUDGET
        }
        val recent = recentAudio[want.bus.wire]
        // Resends go through their own batcher, flushed before returning, apart from the regular
        // per-bus queue.
        val bundler = AudioBundler { packet, everyPath, at -> peer.conn.sendAudio(packet, at, everyPath) }
        for (bit in 0 until 64) {
            if (want.mask and (1L shl bit) == 0L) continue
            val block = want.from + bit
            // A negative block would give a negative cache index, so the request stops there.
            // Running out of budget stops it too.
            if (block < 0 || peer.resendBudget <= 0) break
            // A recycled slot holds a different block.
            val cached = recent[(block % RECENT_AUDIO).toInt()]?.takeIf { it.block == block } ?: continue
            peer.resendBudget--
            bundler.add(cached, now, cached.playAt - now < URGENT_AUDIO)
        }
        bundler.flush(now, true)
    }

    /** Caches one audio block and queues it for every connected listener of its bus. */
    fun sendAudio(bus: AudioBus, block: Long, gen: Int, playAt: Long, lead: Int, data: ByteArray) = locked {
        val now = micros()
        val sent = AudioBlock(bus, block, gen, playAt, lead, now, data)
        // Blocks map onto 512 slots by remainder, so block 600 goes to slot 88 and replaces block
        // 88. The block must be non-negative for the index to be valid.
        recentAudio[bus.wire][(block % RECENT_AUDIO).toInt()] = sent
        val urgent = playAt - now < URGENT_AUDIO
        for (peer in peers.values) if (peer.state == PeerState.CONNECTED && peer.listen and bus.bit != 0)
            peer.audioOut[bus.wire].add(sent, now, urgent)
    }

    /** Drains the audio batchers. */
    fun flushAudio() = locked { flushAudio(micros()) }

    /** Drains the batchers of connected listeners and clears all others. */
    private fun flushAudio(now: Long) {
        for (peer in peers.values) for (bus in AudioBus.entries) {
            val out = peer.audioOut[bus.wire]
            // Blocks queued for a surface that stopped listening, or is no longer connected, are
            // discarded rather than sent later.
            if (peer.state == PeerState.CONNECTED && peer.listen and bus.bit != 0)
                out.flush(now)
            else out.clear()
        }
    }

    /** Forgets a closed path on every peer. */
    fun onPathClosed(path: Path) = locked {
        for (peer in peers.values) peer.conn.removePath(path)
        changed()
    }

    /** Refreshes a slice of all control values to connected surfaces, so a full pass takes about
     * [TRICKLE_ROUND] whatever the state holds. */
    private fun trickle(now: Long) {
        if (now - trickleAt < TRICKLE_INTERVAL) return
        trickleAt = now
        val keys = state.snapshot().keys.sorted()
        // The slice size is rounded up so a full pass fits in TRICKLE_ROUND. For example, 300
        // controls give 300 × 100,000 / 2,000,000 = 15 per pass, so 20 passes take 2 s, while 30
        // controls give 1.5, which is sent as 2. With no controls the range is empty and the
        // modulo below is never reached.
        val due = (keys.size * TRICKLE_INTERVAL + TRICKLE_ROUND - 1) / TRICKLE_ROUND
        // trickleNext keeps counting across passes, so each pass resumes where the last one
        // stopped and wraps through the sorted ids.
        val slice = (0 until due.toInt()).map {
            val id = keys[trickleNext++ % keys.size]; id to state[id]!!
        }
        // Each Events message carries at most MAX_EVENTS values.
        for (batch in slice.chunked(Msg.MAX_EVENTS)) {
            val msg = Msg.Events(now, batch)
            for (peer in peers.values) if (peer.state == PeerState.CONNECTED) {
                // Bulk: may be shed, as the same values come around again.
                peer.conn.sendBulk(msg, now)
            }
        }
    }

    fun tick() = locked {
        val now = micros()
        trickle(now)
        flushAudio(now)
        if (now - positionsAt >= POSITION_INTERVAL) {
            positionsAt = now
            for ((deck, stored) in deckPositions) {
                val storedAt = deckPositionsAt[deck] ?: now
                sendPosition(positionAt(stored, storedAt, now), now)
            }
        }
        if (now - bridgesAt >= BRIDGES_INTERVAL) updateBridges(now)
        val it = peers.values.iterator()
        while (it.hasNext()) {
            val peer = it.next()
            peer.conn.tick(now)
            when (peer.state) {
                PeerState.CONNECTED -> {
                    // After 3 s without traffic a surface goes offline and its pads are released;
                    // after 30 s of silence in all it is ended.
                    if (now - peer.conn.lastRx > Timing.OFFLINE_AFTER) {
                        peer.state = PeerState.OFFLINE
                        releaseHolds(peer.conn.connId, now)
                        changed()
                    }
                }
                PeerState.OFFLINE -> {
                    if (now - peer.conn.lastRx > Timing.DROP_OFFLINE_AFTER) {
                        end(peer, now)
                        changed()
                    }
                }
                PeerState.REFUSED, PeerState.LEFT -> {
                    // Kept until its last messages are acknowledged, or for at most FORGET_ENDED.
                    if (peer.conn.unackedCount() != 0 && now - peer.endedAt <= FORGET_ENDED) continue
                    it.remove()
                    changed()
                    // Closes its slots on the bridges.
                    for (path in peer.conn.paths.keys.filterIsInstance<RelayPath>()) path.send(ByteArray(0))
                }
            }
        }
    }

    fun peers(): List<PeerInfo> = locked { val now = micros(); peers.values.map { info(it, now) } }

    /** Host clock in µs. */
    fun now(): Long = micros()

    private fun info(p: Peer, now: Long) = PeerInfo(
        p.conn.connId, p.surface, p.name, p.state, p.conn.linkInfo(now),
        if (p.latency < 0) null else (p.latency / 1000).toFloat(),
        p.conn.deliveryFailures, AudioBus.of(p.listen), p.bridgeKinds,
    )

    /** Queues one `onPeersChanged` until it has been delivered. */
    private fun changed() {
        // Only one peers-changed callback is pending at a time. The flag is cleared under the lock
        // just before the listener runs, so a change made during delivery queues a fresh one.
        if (changeQueued) return
        changeQueued = true
        callbacks.add {
            synchronized(lock) { changeQueued = false }
            listener.onPeersChanged()
        }
    }

    /** Runs [block] under the lock, then delivers the queued callbacks outside it. */
    private inline fun <T> locked(block: () -> T): T {
        // Callbacks run after the lock is released, so a listener that calls back into the engine
        // or blocks does not hold up other callers.
        val result = synchronized(lock) { block() }
        callbacks.drain()
        return result
    }

    /** The address this host can be reached on over LAN, set by the host application; it rides
     *  into every invitation minted afterwards. */
    @Volatile
    var lanAddress: String? = null

    /** While set, gestures from the host and from surfaces are ignored. */
    @Volatile var frozen = false
    private var changeQueued = false

    /** Whether peers may bridge for others. */
    private var relaysAllowed = true

    /** The link kinds this host serves itself; only other kinds are bridged. */
    private var kinds = LinkKind.mask(listOf(LinkKind.WIFI_AWARE, LinkKind.LAN, LinkKind.BLUETOOTH, LinkKind.USB))

    private var bridgesAt = Long.MIN_VALUE / 2

    var allowRelays: Boolean
        get() = synchronized(lock) { relaysAllowed }
        set(v) { synchronized(lock) { relaysAllowed = v; updateBridges(micros()) }; callbacks.drain() }

    var linkKinds: Int
        get() = synchronized(lock) { kinds }
        set(v) { synchronized(lock) { kinds = v and 0xff; updateBridges(micros()) }; callbacks.drain() }

    private companion object {
        /**
         * OFFLINE counts as live. Such a surface still receives state changes, keeps its token
         * proof valid and may keep a bridge seat.
         */
        val LIVE = setOf(PeerState.CONNECTED, PeerState.OFFLINE)
        /** How long an ended peer is kept waiting for its last messages to be acknowledged. */
        const val FORGET_ENDED = 10_000_000L
        const val MAX_REFUSED = 4
        const val EVENT_BUDGET = 400
        const val TRICKLE_INTERVAL = 100_000L
        const val TRICKLE_ROUND = 2_000_000L
        const val POSITION_INTERVAL = 200_000L
        private const val JUMP_MS = 40L
        const val METERS_INTERVAL = 20_000L
        const val NEED_FRESH = 3_000_000L
        const val MAX_NEED = 1_000_000L
        const val MAX_EVENT_AGE = 1_000_000L
        const val MAX_EVENT_LEAD = 50_000L
        const val CHUNK_BUDGET = 3000
        const val RESEND_BUDGET = 800
        const val RECENT_AUDIO = 512
        const val URGENT_AUDIO = 300_000L
        const val COMMAND_BUDGET = 20
        const val GUEST_INVITE_GAP = 300_000L
        const val MAX_BRIDGES = 2
        const val BRIDGES_INTERVAL = 1_000_000L
        const val RELAY_BUSY = 1_000_000L
    }
}
