package com.brariria.link

/**
 * The joiner's state machine: connect, join, hold the host's state, send input, reassemble shared
 * files, map the clock, notice link death, leave cleanly. Driven by the caller: feed it packets and
 * call [tick]. Thread-safe: the public surface is serialized by a lock, and [JoinerListener]
 * callbacks fire after it is released (see [Callbacks]).
 */
class JoinerEngine(
    val invite: Invite,
    role: Role,
    name: String,
    private val listener: JoinerListener,
    private val micros: () -> Long = systemMicros,
) {
    /**
     * A locally held control value and the local micros at which it expires.
     */
    private class Held(
        val value: Float,
        val until: Long,
    )

    /** Serializes the public surface; callbacks queued under it are drained once it is released. */
    private val lock = Any()
    private var state = JoinState.CONNECTING
    /**
     * Half of Long.MIN_VALUE keeps now - lastHelloAt from overflowing while still making the first
     * check pass at once.
     */
    private var lastHelloAt = Long.MIN_VALUE / 2
    private val startedAt = micros()

    /** Queued during the locked section, dispatched outside it — keeps host callbacks off the lock. */
    private val callbacks = Callbacks()
    private val order = EventOrder()
    private val hostState = SetState(false)
    private val held = HashMap<Int, Held>()
    /**
     * A role fixed by the invite takes precedence over the one asked for.
     */
    private var joinedAs = invite.role ?: role
    private val deckTracks = HashMap<Role, DeckTrack>()
    private val deckWaves = HashMap<Role, Pair<Int, ByteArray>>()
    private val playheads = HashMap<Role, DeckPlayhead>()
    private val followers = HashMap<Role, PlayheadFollower>()
    private var meters: Levels? = null
    private var metersAt = Long.MIN_VALUE / 2
    private var metersSeq = -1L
    val id: Int get() = conn.connId
    val words: String get() = conn.keys.words

    /** Latest host VU levels, or [Levels.SILENT] once they are staler than [METERS_STALE]. */
    fun levels(): Levels =
        locked {
            val m = meters
            if (m == null || micros() - metersAt > METERS_STALE) Levels.SILENT else m
        }

    private companion object {
        val FINISHED = setOf(JoinState.DENIED, JoinState.ENDED, JoinState.LOST)

        /** Send key for the message telling the host which audio buses to stream. */
        const val LISTEN_KEY = 66048
        /**
         * All durations here are in microseconds, e.g. HOLD is 300 ms and LINGER 3 s.
         */
        const val HOLD = 300_000L
        const val WANT_RETRY = 40_000L

        /** WANT retry when there is no Wi-Fi path (see [askForChunks]). */
        const val BLUETOOTH_WANT_RETRY = 150_000L
        const val MISSING_INTERVAL = 40_000L
        const val LINGER = 3_000_000L
        const val GIVE_UP_JOINING = 15_000_000L
        const val METERS_STALE = 500_000L
        /**
         * 8 MiB across all channels in flight.
         */
        const val MAX_INCOMING = 8 * 1_048_576L
    }

    /** The role this joiner presents to the host. */
    @Volatile
    var surface: Role = joinedAs
        private set

    private val conn: Connection
    private val hello: ByteArray

    init {
        val kp = Crypto.generateKeyPair()
        val secret =
            Crypto.agree(kp.privateKey, invite.hostKey) ?: throw IllegalArgumentException("bad host key")
        val keys = SessionKeys.derive(secret, invite.token, invite.hostKey, kp.publicKey)
        conn = Connection(keys, false)
        val header =
            ByteWriter(Wire.HELLO_HEADER)
                .u8(Wire.VERSION)
                .u8(Wire.KIND_HELLO)
                .bytes(invite.setId)
                .bytes(kp.publicKey)
                .bytes(Wire.helloTag(invite.token, kp.publicKey))
                .toByteArray()
        val body = Msg.JoinRequest(surface, name).encode()
        // The header is bound in as associated data, and the hello always uses nonce (0, 0).
        hello = header + Crypto.seal(keys.toHost, Wire.nonce(Wire.DIR_TO_HOST, 0), header, body)
    }

    // ----- outbound audio bridge. ----------------------------------------------------------------
    private val bridge =
        Bridge(invite.setId) { packet, now ->
            conn.sendRaw(packet, now)
        }
    private var bridgeOffer = 0
    private var bridgeAlways = false
    private var grantSeq = 0L
    private var hostKinds = 0

    // ----- shared files we're receiving, and what we already hold. ------------------------------
    private val incoming = HashMap<Int, Incoming>()
    /**
     * Channel to the version last finished; it rejects a repeat of a completed file.
     */
    private val shared = HashMap<Int, Int>()
    /**
     * Highest frame sequence already taken as a position, per deck.
     */
    private val positionSeq = HashMap<Role, Long>()

    // ----- host audio: what we listen to, and our per-bus gap tracking. -------------------------
    private var listen = 0
    /**
     * One gap tracker per audio bus.
     */
    private val gaps = Array(AudioBus.entries.size) { AudioGaps() }
    private var missingAt = Long.MIN_VALUE / 2
    private var endedAt = 0L

    fun addPath(path: Path) =
        locked {
            conn.addPath(path, micros())
            if (state == JoinState.CONNECTING) path.send(hello)
        }

    fun onPathClosed(path: Path) = locked { conn.removePath(path) }

    fun hasHeardOn(path: Path): Boolean = locked { conn.hasHeardOn(path) }

    fun onPacket(
        path: Path,
        packet: ByteArray,
    ) = locked {
        when (Wire.kind(packet)) {
            Wire.KIND_AUDIO -> onAudio(path, packet)
            Wire.KIND_RELAY -> {
                // Relay upstream bridge packets only while bridging, and only from a path the
                // host has been heard on.
                if (packet.size <= MAX_LINK_PACKET &&
                    bridge.kinds != 0 &&
                    conn.hasHeardOn(path)
                ) {
                    bridge.onUpstream(packet, micros())
                }
            }
            Wire.KIND_SEALED, Wire.KIND_SEALED_RELIABLE -> {
                // Sealed control frames over MAX_PACKET bytes are dropped before the header is
                // even parsed.
                if (packet.size > MAX_PACKET) return@locked
                val header = try {
                    Wire.parseSealedHeader(packet)
                } catch (_: MalformedPacket) {
                    return@locked
                }
                val now = micros()
                val msg = conn.receive(path, packet, header, now)
                // The frame goes through the connection even once the session has finished; only
                // its message is ignored then.
                if (state in FINISHED) return@locked
                // A fresh authenticated frame moves a connecting joiner on to joining. Deck and
                // share messages are only sent post-join, so receiving one proves the accept even
                // if the JoinResult itself was lost.
                if (state == JoinState.CONNECTING && conn.lastRx == now) setState(JoinState.JOINING)
                val sentPostJoin =
                    msg is Msg.DeckTrack ||
                        msg is Msg.DeckWave ||
                        msg is Msg.DeckPosition ||
                        msg is Msg.ShareHead ||
                        msg is Msg.ShareChunk
                // After this moves the state to CONNECTED, a JoinResult that arrives later is
                // ignored by the check below.
                if (sentPostJoin && (state == JoinState.CONNECTING || state == JoinState.JOINING)) {
                    accepted(now)
                }
                when (msg) {
                    is Msg.JoinResult ->
                        if (state == JoinState.CONNECTING || state == JoinState.JOINING) {
                            if (msg.accepted) accepted(now) else setState(JoinState.DENIED)
                        }
                    is Msg.Event -> onEvent(msg.hostTime, msg.control, msg.value, path, now)
                    is Msg.Events ->
                        msg.values.forEach { (control, value) ->
                            onEvent(msg.hostTime, control, value, path, now)
                        }
                    is Msg.Bye -> setState(JoinState.ENDED)
                    is Msg.Command ->
                        if (state == JoinState.CONNECTED) callbacks.add { listener.onCommand(msg.kind, msg.arg, msg.text) }
                    is Msg.DeckTrack -> {
                        val known = deckTracks[msg.deck]
                        if (known == null || newerSerial(msg.serial, known.serial)) {
                            // Tempo and first beat come from the peer; keep them finite so NaN/Inf
                            // never reach the display.
                            val carriedWave = deckWaves[msg.deck]
                            // A waveform can arrive before its track; it is attached only when it
                            // was cached under the same serial.
                            val wave = if (carriedWave != null && carriedWave.first == msg.serial) carriedWave.second else ByteArray(0)
                            deckTracks[msg.deck] =
                                DeckTrack(
                                    msg.serial,
                                    msg.title,
                                    msg.artist,
                                    msg.durationMs.coerceAtLeast(0),
                                    msg.bpm.takeIf { it.isFinite() && it > 0f },
                                    wave,
                                    msg.firstBeatMs.takeIf { it.isFinite() } ?: 0f,
                                    msg.key,
                                )
                            // A new track invalidates the old playhead and resets its follower.
                            playheads.remove(msg.deck)
                            followers.remove(msg.deck)
                            decksChanged()
                        }
                    }
                    is Msg.DeckWave -> takeWave(msg.deck, msg.serial, msg.peaks)
                    is Msg.DeckPosition -> {
                        // A position for a track we don't hold is meaningless. The body sequence
                        // rejects a delayed frame arriving after a newer one.
                        val track = deckTracks[msg.deck]
                        // conn.lastSeq is the sequence of the frame just received.
                        val fresh = conn.lastSeq > (positionSeq[msg.deck] ?: -1L)
                        if (track != null && track.serial == msg.serial && fresh && msg.rate.isFinite()) {
                            positionSeq[msg.deck] = conn.lastSeq
                            // No negative positions, and the rate is kept within 0..4.
                            val next =
                                DeckPlayhead(
                                    msg.serial,
                                    msg.positionMs.coerceAtLeast(0),
                                    msg.rate.coerceIn(0f, 4f),
                                    msg.playing,
                                    now,
                                )
                            playheads[msg.deck] = followers.getOrPut(msg.deck) { PlayheadFollower() }.take(next)
                            decksChanged()
                        }
                    }
                    is Msg.Meters -> {
                        if (state == JoinState.CONNECTED && conn.lastSeq > metersSeq) {
                            metersSeq = conn.lastSeq
                            meters = msg.levels
                            metersAt = now
                        }
                    }
                    is Msg.BridgeGrant -> {
                        if (conn.lastSeq > grantSeq) {
                            grantSeq = conn.lastSeq
                            hostKinds = msg.hostKinds
                            // The grant is masked by our current offer, so a kind we never offered
                            // or have since withdrawn is never started.
                            val kinds = msg.kinds and bridgeOffer
                            val before = bridge.kinds
                            bridge.grant(kinds, msg.proofs, now)
                            // Only report a change in the granted kinds.
                            if (kinds != before) bridgeChanged()
                        }
                    }
                    is Msg.ShareHead -> onShareHead(msg)
                    is Msg.ShareChunk -> {
                        val f = incoming[msg.channel] ?: return@locked
                        if (f.version != msg.version) return@locked
                        // Finishing runs only when this put returned true and the last missing
                        // chunk has landed.
                        if (f.put(msg.index, msg.bytes) && f.missing == 0) finish(msg.channel, f)
                    }
                    else -> {} // other messages are not handled by the joiner
                }
            }
        }
    }

    private fun onShareHead(msg: Msg.ShareHead) {
        // Bound each file's size and the total held in flight across channels.
        if (msg.size !in 0..MAX_SHARE) return
        // Compared against the version in flight, or else the last one finished. An equal or older
        // head is ignored, and a newer one replaces an unfinished transfer on the same channel.
        val version = incoming[msg.channel]?.version ?: shared[msg.channel]
        if (version != null && !newerVersion(msg.version, version)) return
        // The channel being replaced is left out of the total, because its old transfer is dropped
        // below.
        val used = incoming.filterKeys { it != msg.channel }.values.sumOf { it.size.toLong() }
        // Each file is at most 4 MiB, so two full-size files fit under the 8 MiB cap, e.g.
        // 4_194_304 in flight plus a new 4_194_304 is exactly MAX_INCOMING.
        if (used + msg.size > MAX_INCOMING) return
        val file = Incoming(msg.version, msg.size)
        // A zero-size file has nothing to fetch and is finished at once.
        if (file.missing == 0) finish(msg.channel, file) else incoming[msg.channel] = file
    }

    /** Cache a deck's waveform, unless a newer one is already held. */
    private fun takeWave(
        deck: Role,
        serial: Int,
        peaks: ByteArray,
    ) {
        val held = deckWaves[deck]
        // An equal serial falls through to the length check below.
        if (held != null && held.first != serial && !newerSerial(serial, held.first)) return // older
        // For equal serials keep the longer one, so a shorter duplicate cannot overwrite a better
        // view.
        if (held != null && held.first == serial && held.second.size > peaks.size) return
        deckWaves[deck] = serial to peaks
        val track = deckTracks[deck]
        if (track != null && track.serial == serial) {
            deckTracks[deck] = track.copy(wave = peaks)
            decksChanged()
        }
    }

    private fun finish(
        channel: Int,
        file: Incoming,
    ) {
        incoming.remove(channel)
        shared[channel] = file.version
        val data = file.data
        // An overview file carries a deck's waveform, prefixed by the track serial it belongs to.
        OverviewShare.deck(channel)?.let { role ->
            if (data.size > 2) {
                // Big-endian 16-bit serial, e.g. bytes 0x01 0x02 give 258. The size check leaves
                // at least one byte of peaks.
                val serial = ((data[0].toInt() and 0xff) shl 8) or (data[1].toInt() and 0xff)
                takeWave(role, serial, data.copyOfRange(2, data.size))
            }
        }
        callbacks.add { listener.onShared(channel, data) }
    }

    /**
     * Callbacks queued inside the block are drained only after the monitor is released, so
     * listener code never runs under the lock.
     */
    private inline fun <T> locked(block: () -> T): T = synchronized(lock, block).also { callbacks.drain() }

    private fun onEvent(
        sentAt: Long,
        control: Int,
        value: Float,
        path: Path,
        now: Long,
    ) {
        // A first event can precede JoinResult; receiving it proves acceptance.
        if (state == JoinState.CONNECTING || state == JoinState.JOINING) accepted(now)
        // order.admit decides which values reach the listener; it may yield none, one or several.
        for (current in order.admit(control, conn.lastSeq, value)) {
            val received =
                ReceivedEvent(
                    control,
                    current,
                    sentAt,
                    receivedAt = hostTime(now),
                    via = path.kind,
                )
            callbacks.add { listener.onEvent(received) }
            // Track only finite values of controls the host state knows, or auto-gain controls.
            if ((hostState[control] != null || Control.isAutoGain(control)) && current.isFinite()) {
                hostState[control] = current
                // A control with a held local value is masked in merged(), so a host update to it
                // changes nothing visible.
                if (control !in held) controlsChanged()
            }
        }
    }

    /** Fetch missing shared-file chunks: several files in parallel with a wide window over Wi-Fi,
     * one file at a time with a narrow window otherwise. */
    private fun askForChunks(now: Long) {
        if (incoming.isEmpty()) return
        val wifi = conn.hasWifi(now)
        val window = if (wifi) 64 else 8
        val retryAfter = if (wifi) WANT_RETRY else BLUETOOTH_WANT_RETRY
        // Over Wi-Fi every file is visited, fewest missing chunks first with ties broken by
        // channel; otherwise only the single file with fewest missing chunks is asked for.
        val turn = if (wifi) incoming.keys.sortedWith(compareBy({ incoming.getValue(it).missing }, { it })) else listOf(incoming.entries.minBy { it.value.missing }.key)
        for (channel in turn) {
            val file = incoming.getValue(channel)
            // Respect the retry only when no chunk has moved.
            if (now - file.askedAt < retryAfter && !file.answered()) continue
            val (from, mask) = file.nextWant(window) ?: continue
            file.askedAt = now
            conn.send(Msg.ShareWant(channel, file.version, from, mask), false, now)
        }
    }

    /** Send a command to the host, reliably, once connected. */
    fun command(
        kind: Int,
        arg: Int,
        text: String,
    ) = locked {
        // kind and arg are cut to their low 8 bits, e.g. 0x1ff becomes 0xff.
        if (state == JoinState.CONNECTED) conn.send(Msg.Command(kind and 0xff, arg and 0xff, text), true, micros())
    }

    // ----- outbound audio bridge. ---------------------------------------------------------------

    /** Offer the host the audio link kinds we can bridge. Narrowing the offer stops running bridges
     * of kinds no longer offered. */
    fun offerBridge(
        kinds: Int,
        always: Boolean,
    ) = locked {
        if (kinds == bridgeOffer && always == bridgeAlways) return@locked
        bridgeOffer = kinds
        bridgeAlways = always
        val now = micros()
        // True when some running kind is missing from the new offer, e.g. running 0b110 with offer
        // 0b010 leaves 0b100 to stop.
        if (bridge.kinds and kinds.inv() != 0) {
            bridge.limit(kinds, now)
            bridgeChanged()
        }
        if (state == JoinState.CONNECTED) sendOffer(now)
    }

    private fun sendOffer(now: Long) {
        conn.send(Msg.BridgeOffer(bridgeOffer, bridgeAlways), true, now, key = Bridge.RETRY_KEY)
    }

    private fun bridgeChanged() {
        val active = bridge.kinds
        val offered = hostKinds
        callbacks.add { listener.onBridge(active, offered) }
    }

    /** A packet arriving on a downstream bridge path; handled only while connected. */
    fun onDownstream(
        path: Path,
        packet: ByteArray,
    ) = locked {
        if (state == JoinState.CONNECTED) bridge.onDownstream(path, packet, micros())
    }

    /** A downstream bridge path closed. */
    fun onDownstreamClosed(path: Path) = locked { bridge.onPathClosed(path, micros()) }

    /** Close the bridge links of the given kinds. */
    fun closeBridgeLinks(kinds: Int) = locked { bridge.closeKinds(kinds, micros()) }

    /** Whether [proof] is a valid aware-mode proof for the bridge. */
    fun isValidBridgeProof(proof: ByteArray): Boolean = locked { bridge.isValidAwareProof(proof) }

    /** Host audio is taken only once connected and the clock has synced. */
    private fun onAudio(
        path: Path,
        packet: ByteArray,
    ) {
        if (state != JoinState.CONNECTED || !conn.clock.synced) return
        val plain = conn.receiveAudio(path, packet) ?: return
        // One packet carries the blocks of one or more buses; drop it unless we listen to the
        // first block's bus.
        val blocks = AudioPacket.decode(plain) ?: return
        // Only the first block's bus is checked; the other blocks of an accepted packet are
        // delivered whatever their bus.
        if (listen and blocks[0].bus.bit == 0) return
        val arrived = hostTime(micros())
        for (block in blocks) {
            // gaps is indexed by bus.wire, which must fall within 0 until AudioBus.entries.size.
            gaps[block.bus.wire].add(block.block, block.gen, block.playAt)
            callbacks.add { listener.onAudio(block, arrived) }
        }
    }

    private fun askForMissing(now: Long) {
        // At most one round per MISSING_INTERVAL (40 ms), and only with a synced clock, since gaps
        // are judged in host time.
        if (listen == 0 || now - missingAt < MISSING_INTERVAL || !conn.clock.synced) return
        missingAt = now
        val at = hostTime(now)
        for (bus in AudioBus.entries) {
            if (listen and bus.bit == 0) continue
            val (generation, mask) = gaps[bus.wire].missing(at) ?: continue
            gaps[bus.wire].asked(generation, mask, at)
            conn.send(Msg.AudioMissing(bus, generation, mask), false, now)
        }
    }

    /** Which host audio buses to stream; sent reliably once connected. */
    fun setListen(buses: Set<AudioBus>) =
        locked {
            val mask = AudioBus.mask(buses)
            if (mask == listen) return@locked
            listen = mask
            // Forget a bus we stopped wanting, so coming back to it starts fresh.
            for (bus in AudioBus.entries) if (mask and bus.bit == 0) gaps[bus.wire].clear()
            if (state == JoinState.CONNECTED) sendListen(micros())
        }

    private fun sendListen(now: Long) {
        conn.send(Msg.Listen(listen), true, now, key = LISTEN_KEY)
    }

    /** Tell the host how much audio we need, unreliably, once connected. */
    fun sendAudioNeed(need: Long) =
        locked {
            // Negative needs become 0 and values above Int.MAX_VALUE are capped, so toInt never
            // wraps.
            if (state == JoinState.CONNECTED) conn.send(Msg.AudioNeed(need.coerceIn(0, 0x7fffffffL).toInt()), false, micros())
        }

    private fun decksChanged() {
        val views = deckTracks.mapValues { (role, track) -> DeckView(track, playheads[role]) }
        callbacks.add { listener.onDecksChanged(views) }
    }

    /** The loaded decks with their playheads. */
    fun decks(): Map<Role, DeckView> = locked { deckTracks.mapValues { (role, track) -> DeckView(track, playheads[role]) } }

    /** Host accepted this joiner (JoinResult, or any post-join message that proves it): report a
     * changed surface, and send the listen set and bridge offer if there are any. */
    private fun accepted(now: Long) {
        // The state is set first; a second call in CONNECTED only resends the listen set, offer
        // and surface.
        setState(JoinState.CONNECTED)
        if (surface != joinedAs) sendSurface(now)
        if (listen != 0) sendListen(now)
        if (bridgeOffer != 0) sendOffer(now)
    }

    fun sendEvent(
        control: Int,
        value: Float,
        reliable: Boolean,
    ) = locked {
        if (state == JoinState.CONNECTED) {
            val now = micros()
            conn.send(Msg.Event(hostTime(now), control, value), reliable, now)
        }
    }

    /** Send an input control. Settable controls hold their value locally for a short while. [at] is
     * when the input happened; it is never taken as later than now. */
    fun input(
        control: Int,
        value: Float,
        reliable: Boolean,
        at: Long? = null,
    ) = locked {
        if (state == JoinState.CONNECTED && value.isFinite() && Control.isInput(control)) {
            val now = micros()
            if (hostState.isSettable(control)) {
                // Hold the value the host will clamp it to.
                val clamped = Control.clamp(control, value)
                // An echo switch is held as plain on, since the host applies a hold as 1.
                val mastered =
                    if (
                        Control.section(control) == Role.MIXER &&
                        Control.echoOffset(Control.code(control)) == Control.ECHO_ON
                    ) {
                        clamped.coerceAtMost(1f)
                    } else {
                        clamped
                    }
                // The local value masks the host's for HOLD (300 ms); tick drops it once now
                // reaches until.
                held[control] = Held(mastered, now + HOLD)
                controlsChanged()
            }
            // The host gets the raw value, not the held clamp. A future at is pulled back to now.
            conn.send(Msg.Event(hostTime(minOf(at ?: now, now)), control, value), reliable, now)
        }
    }

    /** Change the surface; reported to the host when connected. */
    fun setSurface(role: Role) =
        locked {
            if (role == surface) return@locked
            surface = role
            if (state == JoinState.CONNECTED) sendSurface(micros())
        }

    private fun sendSurface(now: Long) {
        // joinedAs tracks the surface last reported, which accepted() compares against.
        joinedAs = surface
        conn.send(Msg.Surface(surface), true, now)
    }

    fun controls(): Map<Int, Float> =
        locked { merged() }

    /** The host state with locally held values on top. */
    private fun merged(): Map<Int, Float> {
        val result = HashMap(hostState.snapshot())
        for ((control, value) in held) result[control] = value.value
        return result
    }

    private fun controlsChanged() {
        val snapshot = merged()
        callbacks.add { listener.onControlsChanged(snapshot) }
    }

    fun leave() =
        locked {
            if (state == JoinState.ENDED || state == JoinState.LOST) return@locked
            val now = micros()
            // A denied join gets no Bye.
            if (state != JoinState.DENIED) conn.send(Msg.Bye, true, now, persistent = true)
            setState(JoinState.ENDED)
        }

    fun tick() =
        locked {
            val now = micros()
            if (state in FINISHED) {
                // Keep retransmitting an unacknowledged Bye for a short while.
                if (conn.unackedCount() > 0 && now - endedAt < LINGER) conn.tick(now)
                return@locked
            }
            conn.tick(now)
            bridge.tick(now)
            if (held.values.removeAll { now >= it.until }) controlsChanged()
            if (state == JoinState.CONNECTED) {
                askForChunks(now)
                askForMissing(now)
            }
            // Lose a session that has gone silent, give up on a join that never gets going, and
            // otherwise keep resending the hello while connecting.
            when {
                (state == JoinState.CONNECTED || state == JoinState.JOINING) && now - conn.lastRx > 30_000_000L -> setState(JoinState.LOST)
                // A join still unanswered after 75 s is treated as denied.
                state == JoinState.CONNECTING && now - startedAt > 75_000_000L -> setState(JoinState.DENIED)
                // The hello is resent on every path every 250 ms until a frame arrives.
                state == JoinState.CONNECTING && now - lastHelloAt >= Timing.HELLO_INTERVAL -> {
                    lastHelloAt = now
                    conn.paths.keys.forEach { it.send(hello) }
                }
            }
        }

    /** Everything a screen reflects, in one locked pass. */
    fun info(): JoinerInfo =
        locked {
            val now = micros()
            JoinerInfo(
                state,
                surface,
                words,
                conn.linkInfo(now),
                conn.clock.synced,
                hostSilent = state == JoinState.CONNECTED && now - conn.lastRx > Timing.OFFLINE_AFTER,
                deliveryFailures = conn.deliveryFailures,
                bridgeKinds = bridge.kinds,
                bridged = bridge.count,
                relaying = bridge.activeKinds(now),
            )
        }

    /** Local micros → the host's clock. */
    fun hostTime(local: Long = micros()): Long = local + conn.clock.offset

    /** Host micros → the local clock. */
    fun localTime(host: Long): Long = host - conn.clock.offset

    fun hasWifi(): Boolean =
        locked {
            val now = micros()
            // Only fast path kinds that are currently up count.
            conn.paths.values.any { it.path.kind.fast && it.up(now) }
        }

    private fun setState(s: JoinState) {
        if (state == s) return
        state = s
        if (s in FINISHED) {
            // endedAt starts the linger window that tick checks.
            endedAt = micros()
            // A finished session stops any bridge it was serving.
            if (bridge.kinds != 0) {
                bridge.stop(endedAt)
                bridgeChanged()
            }
        }
        callbacks.add { listener.onStateChanged(s) }
    }
}
