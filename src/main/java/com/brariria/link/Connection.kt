package com.brariria.link

/** One peer connection. Maintains several independent paths at once and sends
 *  every reliable message on all of them. Delivery needs only one path to
 *  arrive; duplicates are dropped by sequence number. */
class Connection(val keys: SessionKeys, private val isHost: Boolean) {

    private val sendKey = if (isHost) keys.toJoiner else keys.toHost
    private val recvKey = if (isHost) keys.toHost else keys.toJoiner
    private val sendDir = if (isHost) Wire.DIR_TO_JOINER else Wire.DIR_TO_HOST
    private val recvDir = if (isHost) Wire.DIR_TO_HOST else Wire.DIR_TO_JOINER
    val connId get() = keys.connId

    private var nextSeq = 1L
    /**
     * On the host, seq 0 from the peer counts as already accepted, so a packet numbered 0 is never
     * delivered as new. Senders start at 1.
     */
    private val window = ReplayWindow().also { if (isHost) it.mark(0) }

    // Separate keys and replay window for audio, so audio never shares the
    // reliable sequence space.
    private val audioSendKey = Crypto.hkdf(sendKey, AUDIO_SALT, AUDIO_INFO, Crypto.KEY_SIZE)
    /**
     * The audio and reliable spaces both build nonces from (dir, seq), with counters that each
     * start at 1. Deriving separate keys is what keeps the same nonce from ever being reused under
     * one key.
     */
    private val audioRecvKey = Crypto.hkdf(recvKey, AUDIO_SALT, AUDIO_INFO, Crypto.KEY_SIZE)
    private var nextAudioSeq = 1L
    private val audioWindow = ReplayWindow()

    val paths = LinkedHashMap<Path, PathState>()
    private val unacked = LinkedHashMap<Long, Outgoing>()

    // Delivered-message memory for copy analysis, bounded by entry count:
    // the last 256 seqs, indexed by seq mod 256.
    private val firstSeq = LongArray(256) { -1 }
    private val firstTime = LongArray(256)
    private var totalFirsts = 0L

    /** Last time anything arrived from the peer. */
    var lastRx = Long.MIN_VALUE / 2
        private set
    // What the most recent packet said. Lets callers tell an Ack-only packet
    // apart from one that carried real data, so echoing an Ack cannot
    // ping-pong between two peers.
    var lastSeq = 0L
        private set
    var lastReliable = false
        private set

    /** Messages we gave up trying to deliver. */
    var deliveryFailures = 0
        private set

    val clock = ClockSync()

    /** Add a path we haven't heard from yet. Ignored if the path is already
     *  known or the table is full. */
    fun addPath(path: Path, now: Long) {
        if (path in paths || paths.size >= MAX_PATHS) return
        paths[path] = PathState(path, now)
    }
    /** Record that the peer was heard; marks every path as heard now. */
    fun heardHello(now: Long) {
        lastRx = now
        // This marks every path, including ones nothing actually arrived on.
        paths.values.forEach { it.lastRx = now }
    }
    fun removePath(path: Path) { paths.remove(path) }

    private fun makeRoom() {
        while (paths.size >= MAX_PATHS)
            paths.values.minBy { it.lastRx }.let { paths.remove(it.path) }
    }

    /**
     * A lastRx at or below Long.MIN_VALUE / 2 counts as never heard.
     */
    fun hasHeardOn(path: Path) = (paths[path]?.lastRx ?: Long.MIN_VALUE) > Long.MIN_VALUE / 2

    // Was the peer heard on this path within `window`?
    fun heardWithin(path: Path, now: Long, window: Long): Boolean {
        val ps = paths[path] ?: return false
        return now - ps.lastRx < window
    }

    /**
     * Send a message. Reliable messages go out on every live path and are
     * retried until acknowledged — once, on whichever path it arrives, not once
     * per copy sent.
     *
     * A *new* message cancels any older pending message with the same [key],
     * so a stale cursor position or control state is never transmitted after a
     * newer one -- the "fresher data" half of retransmission.
     */
    fun send(
        msg: Msg,
        reliable: Boolean,
        now: Long,
        only: Path? = null,
        persistent: Boolean = false,
        key: Int = -1,
    ) {
        // A newer version of this message supersedes the older pending one.
        if (reliable && key >= 0) unacked.values.removeAll { it.key == key }

        // Every send takes a seq from this one counter, including Acks, Pings and bulk data, so
        // unreliable traffic advances it too.
        val seq = nextSeq++
        val hdr = Wire.sealedHeader(reliable, connId, sendDir, seq)
        val pkt = hdr + Crypto.seal(sendKey, Wire.nonce(sendDir, seq), hdr, msg.encode())

        // Either the one requested path, or every live path.
        if (only != null) only.send(pkt) else sendAll(pkt, now)
        // The stored bytes keep their original seq and nonce, so every retransmission is the same
        // packet, and the receiver's window drops the extra copies.
        if (reliable) unacked[seq] = Outgoing(pkt, now, now, persistent, key)
    }

    /** Send on the paths most likely to complete a delivery: live paths first,
     *  everything as the fallback. Shared by `send` and retransmission. */
    private fun sendAll(pkt: ByteArray, now: Long, includeDown: Boolean = false) {
        var live = paths.values.filter { !it.silent(now) }
        if (live.isEmpty()) live = paths.values.toList()
        if (!includeDown) {
            val up = live.filter { it.up(now) }
            if (up.isNotEmpty()) live = up
        }
        live.forEach { it.path.send(pkt) }
    }

    // ── Inbound ─────────────────────────────────────────────

    /** Returns a decrypted message to apply, or null if consumed/duplicate/invalid. */
    internal fun receive(path: Path, packet: ByteArray, header: Wire.SealedHeader, now: Long): Msg? {
        // Packets with the wrong direction or connId are rejected before any decrypt.
        if (header.dir != recvDir || header.connId != connId) return null

        // The slot is the low 8 bits, so seq 300 and seq 556 share slot 44. The firstSeq check
        // below tells a live entry from an overwritten one.
        val slot = (header.seq and 0xFF).toInt()
        if (window.seen(header.seq)) {
            // Already accepted. Only copies on a known path count. A
            // redundant copy still carries data we delivered, so it feeds
            // the waste and timeliness counters. It costs a decrypt to
            // confirm.
            val ps = paths[path] ?: return null
            val tracked = firstSeq[slot] == header.seq
            // Untracked unreliable copies are dropped without paying for a decrypt.
            if (!tracked && !header.reliable) return null
            if (open(packet, header) == null) return null
            // An untracked copy gets the maximum delta, so it always passes the REACK_AFTER test
            // below.
            val delta = if (tracked) now - firstTime[slot] else Long.MAX_VALUE
            if (tracked) ps.onCopy(delta)
            // A lone reliable message arrives once, on whichever path wins
            // the dedup race. If that path is dead, nothing else acks it and
            // the sender retries to no effect. Re-acking proves we got it.
            // Re-ack even messages older than the tracker, or the sender
            // retransmits forever. Rate-limited per path.
            if (header.reliable && delta >= REACK_AFTER && now - ps.lastReAck >= REACK_AFTER) {
                ps.lastReAck = now
                send(Msg.Ack(listOf(header.seq)), false, now, only = path)
            }
            return null
        }
        val plain = open(packet, header) ?: return null
        val msg = try { Msg.decode(plain) } catch (_: MalformedPacket) { return null }
        // The seq is marked only after the packet opens and decodes. A forged or malformed packet
        // therefore never uses up a seq that a genuine copy still needs.
        window.mark(header.seq)

        // First authentic copy: remember the path it came on.
        val ps = paths[path] ?: run { makeRoom(); PathState(path, now).also { paths[path] = it } }
        ps.lastRx = now
        lastRx = now
        lastSeq = header.seq
        lastReliable = header.reliable

        // Control and bulk messages are left out of first-arrival and timeliness statistics.
        if (msg !is Msg.Ping && msg !is Msg.Pong &&
            msg !is Msg.Ack && msg !is Msg.ShareChunk && msg !is Msg.Events
        ) {
            ps.firstArrivals++
            ps.onCopy(0)                     // a first copy is on time
            totalFirsts++
            firstSeq[slot] = header.seq
            firstTime[slot] = now
        }

        // Ack immediately on the path the message came in on.
        if (header.reliable) send(Msg.Ack(listOf(header.seq)), false, now, only = path)

        return handleCommon(path, msg, now)
    }

    // ── Bulk data ───────────────────────────────────────────

    /** Send a bulk (screen share) message on ONE path only — the lane.
     *  See [lane] for why. */
    fun sendBulk(msg: Msg, now: Long) {
        val seq = nextSeq++
        val hdr = Wire.sealedHeader(false, connId, sendDir, seq)
        val pkt = hdr + Crypto.seal(sendKey, Wire.nonce(sendDir, seq), hdr, msg.encode())
        lane(now)?.let { it.path.send(pkt); return }
        val ups = paths.values.filter { it.up(now) && !it.silent(now) }
        val wifi = ups.filter { it.path.kind.fast }
        (wifi.ifEmpty { ups }.ifEmpty { paths.values.filter { !it.silent(now) } })
            .forEach { it.path.send(pkt) }
    }

    // The pinned bulk path. Picked once among the healthy fast paths and kept
    // while it stays healthy, so bulk data stays on one continuous path
    // instead of scattering across every address the pair shares.
    private var lane: PathState? = null

    private fun lane(now: Long): PathState? {
        val ok = paths.values.filter { it.path.kind.fast && it.healthy(now) }
        val l = lane
        // keep a healthy path until it is lossy AND another healthy path is clean
        if (l != null && l in ok) {
            if (!l.lossy()) return l
            // When every healthy path is lossy, the current lane is kept rather than switched.
            if (ok.all { it.lossy() }) return l
        }
        // Non-lossy paths sort first, then lower rtt. The result is null when no fast path is
        // healthy.
        lane = ok.minWithOrNull(compareBy({ it.lossy() }, { it.rtt }))
        return lane
    }

    /** Send an already-in-clear control packet on the best live path.
     *  Returns false if there is no usable path. Used for packets that have
     *  to move before — or exist without — an encrypted connection. */
    fun sendRaw(packet: ByteArray, now: Long): Boolean {
        // Direct fast paths only: lowest RTT among those up, else the one
        // heard most recently.
        val ps = paths.values
            .filter { it.path.kind.fast && it.path.via == null && !it.silent(now) }
        // A negative rtt counts as unmeasured and ranks behind any measured path. The fallback is
        // the path heard most recently, even if it is down.
        val best = ps.filter { it.up(now) }
            .minByOrNull { if (it.rtt < 0) Double.MAX_VALUE else it.rtt }
            ?: ps.maxByOrNull { it.lastRx }
            ?: return false
        return best.path.send(packet)
    }

    /** Whether any fast path is up right now. */
    fun hasWifi(now: Long) = paths.values.any { it.path.kind.fast && it.up(now) }

    /** Send an audio block on its own key and sequence space.
     *
     *  Redundant across every live fast path by default; returns the number
     *  of paths the packet was sent on. */
    fun sendAudio(block: ByteArray, now: Long, everyPath: Boolean = true): Int {
        val seq = nextAudioSeq++
        val hdr = Wire.audioHeader(connId, sendDir, seq)
        val pkt = hdr + Crypto.seal(audioSendKey, Wire.nonce(sendDir, seq), hdr, block)

        // Opt-in lane: one pinned live path.
        val lane = if (everyPath) null else lane(now)
        if (lane != null) return if (lane.path.send(pkt)) 1 else 0

        var sent = 0
        for (ps in paths.values) {
            if (!ps.path.kind.fast || !ps.up(now) || ps.silent(now)) continue
            if (ps.path.send(pkt)) sent++
        }
        return sent
    }

    /**
     * Receive an audio datagram. It carries its own nonce and key, so it
     * never touches the reliable sequence space. Returns the decrypted
     * block, or null.
     */
    fun receiveAudio(path: Path, packet: ByteArray): ByteArray? {
        // Unlike receive, audio never adds a path. Packets from unknown paths and those over
        // MAX_AUDIO_PACKET bytes are dropped before parsing.
        if (packet.size > MAX_AUDIO_PACKET || path !in paths) return null
        val h = try { Wire.parseAudioHeader(packet) } catch (_: MalformedPacket) { return null }
        if (h.dir != recvDir || h.connId != connId) return null
        // Drop a duplicate before decrypting it.
        if (audioWindow.seen(h.seq)) return null
        val block = Crypto.open(
            audioRecvKey, Wire.nonce(h.dir, h.seq), packet.copyOfRange(0, Wire.SEALED_HEADER), packet.copyOfRange(Wire.SEALED_HEADER, packet.size),
        ) ?: return null
        // The seq is marked only after authentication succeeds, so a forged packet cannot block
        // the genuine one.
        audioWindow.mark(h.seq)
        return block
    }

    /**
     * The first 15 bytes, the header, are authenticated as associated data. The rest is
     * ciphertext.
     */
    private fun open(pkt: ByteArray, h: Wire.SealedHeader): ByteArray? =
        Crypto.open(recvKey, Wire.nonce(h.dir, h.seq), pkt.copyOfRange(0, Wire.SEALED_HEADER), pkt.copyOfRange(Wire.SEALED_HEADER, pkt.size))

    // ── Protocol messages (common handling) ─────────────────

    private fun handleCommon(path: Path, msg: Msg, now: Long): Msg? {
        when (msg) {
            is Msg.Ping -> send(Msg.Pong(msg.id, msg.t1, now, now), false, now, only = path)
            is Msg.Pong -> paths[path]?.onPong(msg.id, msg.t1, msg.t2, msg.t3, now)
                ?.let { clock.sample(msg.t1, msg.t2, msg.t3, now) }
            is Msg.Ack -> msg.seqs.forEach { unacked.remove(it) }
            else -> return msg
        }
        return null
    }

    // ── Tick: ping paths, retransmit, expire ────────────────

    fun tick(now: Long) {
        // Expire paths we've stopped hearing. Only the host prunes by idleness.
        if (isHost) {
            // Only the host prunes idle paths. The joiner keeps every path until it is removed
            // explicitly or evicted.
            paths.values.filter { now - it.lastRx > Timing.FORGET_PATH }
                .forEach { paths.remove(it.path) }
        }
        // Ping on every path, numbered per path.
        for (ps in paths.values) {
            ps.expirePings(now)
            // Probe less often while the path is silent; normal cadence
            // otherwise.
            val every = if (ps.silent(now)) Timing.SILENT_PING_INTERVAL else Timing.PING_INTERVAL
            if (now - ps.lastPingAt >= every)
                send(Msg.Ping(ps.newPing(now), now), false, now, only = ps.path)
        }
        if (unacked.isEmpty()) return

        val up = paths.values.filter { it.up(now) && it.rtt >= 0 }
        val best = up.minOfOrNull { it.rtt }   // the FASTEST live path
        // Worked example: a fastest rtt of 40_000 gives 85_000. An rtt of 3_000 gives 11_000,
        // which is raised to the 15_000 floor. With no up path that has a measured rtt, the
        // timeout is 200_000.
        val rto = if (best == null) Timing.RETRY_MAX
                  else (2 * best.toLong() + 5000).coerceIn(Timing.RETRY_MIN, Timing.RETRY_MAX)

        val it = unacked.values.iterator()
        while (it.hasNext()) {
            val o = it.next()
            // Persistent messages retry for as long as the connection lives.
            // Normal messages give up.
            if (!o.persistent && now - o.createdAt > Timing.GIVE_UP) { it.remove(); deliveryFailures++; continue }
            // Retry on the fast clock at first, then settle into a slow keepalive.
            val interval = if (now - o.createdAt > Timing.GIVE_UP) Timing.RETRY_MAX else rto
            if (now - o.lastSentAt >= interval) {
                o.lastSentAt = now
                // includeDown skips the preference for up paths, so retries also go out on paths
                // that are currently down.
                sendAll(o.packet, now, includeDown = true)   // retry on every path, live or not
            }
        }
    }

    fun unackedCount() = unacked.size
    fun linkInfo(now: Long) = paths.values.map { it.info(now, totalFirsts) }

    private class Outgoing(
        val packet: ByteArray,
        val createdAt: Long,
        var lastSentAt: Long,
        val persistent: Boolean,
        val key: Int,
    )

    private companion object {
        /** Most paths we'll track at once. */
        const val MAX_PATHS = 8
        const val REACK_AFTER = 10_000L

        /**
         * Both peers must use identical salt and info strings, or their audio keys will not match.
         */
        val AUDIO_SALT = "tessera audio".toByteArray()
        val AUDIO_INFO = "tessera audio v1".toByteArray()
    }
}
