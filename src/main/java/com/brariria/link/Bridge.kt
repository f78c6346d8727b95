package com.brariria.link

import java.security.MessageDigest

/**
 * Host-side relay state: which kinds of link may be bridged to the host (set by [grant],
 * together with the acknowledged proofs), and one slot per open client path. Packets
 * arriving over a path are relayed up through [sendUp]; relays coming back from the host
 * are forwarded down the slot's path. Pure logic over [Path]s.
 *
 * Caps: at most MAX_SLOTS slots, of which at most MAX_UNANSWERED may be unanswered by the
 * host. Opening a slot beyond either cap evicts the oldest unanswered slot; if there is
 * none, the path is refused.
 */
class Bridge(
    private val setId: ByteArray,
    private val sendUp: (packet: ByteArray, now: Long) -> Boolean,
) {
    private class Slot(val id: Int, val path: Path, val openedAt: Long) {
        var lastRx: Long = openedAt      // last traffic from the client over the path
        var answered = false             // the host has replied over this slot
        var hellos = 0                   // HELLO rate limiter (kind-1 packets only)
        /**
         * Half of Long.MIN_VALUE makes the first HELLO open a new window without overflowing `now
         * - hellosAt`.
         */
        var hellosAt = Long.MIN_VALUE / 2
    }

    private val byPath = HashMap<Path, Slot>()
    private val byId = HashMap<Int, Slot>()
    /**
     * Entries stay in close-time order, so tick can stop at the first one still resting.
     */
    private val resting = LinkedHashMap<Int, Long>()  // slot id → time of close (FIFO)
    private var nextId = 1
    var kinds: Int = 0
        private set
    private var proofs: List<ByteArray> = emptyList()

    val count: Int get() = byId.size

    /** Kinds of the answered slots whose client sent something recently. */
    fun activeKinds(now: Long): Int {
        var k = 0
        for (s in byId.values) {
            if (s.answered && now - s.lastRx < 3_000_000L) k = k or s.path.kind.bit
        }
        return k
    }

    /** Set the grant: allowed kinds and acknowledged proofs. */
    fun grant(kinds: Int, proofs: List<ByteArray>, now: Long) {
        // Only Wi-Fi Aware and Bluetooth can ever be granted; other bits are dropped.
        this.kinds = kinds and RELAYABLE
        this.proofs = proofs
        // Paths of kinds no longer allowed are closed.
        closeKinds(this.kinds.inv(), now)
    }

    /** Narrow the allowed kinds to those also in [kinds], keeping the current proofs. */
    fun limit(kinds: Int, now: Long) = grant(this.kinds and kinds, proofs, now)

    /** Close every slot whose path kind is in [kinds], telling the host. */
    fun closeKinds(kinds: Int, now: Long) {
        // Filtering first copies the slots, because close removes from byId during the loop.
        for (s in byId.values.filter { it.path.kind.bit and kinds != 0 }) close(s, now, true)
    }

    /**
     * A zero grant closes every slot, because inv(0) matches all kinds, and drops all proofs.
     */
    fun stop(now: Long) = grant(0, emptyList(), now)

    /**
     * Whether a client Wi-Fi Aware path may be relayed to the host: Wi-Fi Aware must be
     * allowed and the first 8 bytes of [proof] must match an acknowledged proof.
     */
    fun isValidAwareProof(proof: ByteArray): Boolean {
        if (kinds and LinkKind.WIFI_AWARE.bit == 0) return false
        if (proof.size < Msg.PROOF_SIZE) return false
        val head = proof.copyOf(Msg.PROOF_SIZE)
        // MessageDigest.isEqual needs equal lengths, so only 8-byte proofs can ever match.
        return proofs.any { MessageDigest.isEqual(it, head) }
    }

    /** A downstream-flow packet arrived over `path`: create slot / RELAY up. */
    fun onDownstream(path: Path, packet: ByteArray, now: Long) {
        // Drops packets of kinds not granted, and any packet over MAX_PACKET bytes.
        if (path.kind.bit and kinds == 0 || packet.size > MAX_PACKET) return
        val kind = Wire.kind(packet)
        val isHello = when (kind) {
            Wire.KIND_HELLO -> {
                if (packet.size < Wire.HELLO_HEADER + Crypto.TAG_SIZE) return   // truncated: nothing to do
                // Bytes 2..9 must equal setId, so a HELLO only matches if setId is 8 bytes.
                if (!packet.copyOfRange(2, 10).contentEquals(setId)) return
                true
            }
            Wire.KIND_SEALED, Wire.KIND_SEALED_RELIABLE -> {
                val c = try { Wire.parseSealedHeader(packet) } catch (e: MalformedPacket) { return }
                if (c.dir != Wire.DIR_TO_HOST) return
                false
            }
            else -> return // unknown kind: nothing to do
        }
        // If open evicts nothing and is refused, the packet is dropped.
        val slot = byPath[path] ?: open(path, now) ?: return
        if (isHello) {
            // Each window lasts a second. A third HELLO within it is dropped without touching
            // lastRx. Sealed packets are never limited.
            if (now - slot.hellosAt >= 1_000_000L) { slot.hellosAt = now; slot.hellos = 0 }
            if (slot.hellos >= HELLOS_PER_SECOND) return
            slot.hellos++
        }
        slot.lastRx = now
        sendUp(Wire.relay(slot.id, path.kind, packet), now)
    }

    /** A relay arrived from the host: forward its inner packet down the slot's path,
     * or, if it is empty, close the slot. */
    fun onUpstream(packet: ByteArray, now: Long) {
        val r = try { Wire.parseRelay(packet) } catch (e: MalformedPacket) { return }
        val slot = byId[r.slot] ?: return
        val inner = r.inner
        if (inner.isEmpty()) {
            // The host asks to close; honoured only once the client has been quiet for a
            // second, so an active path keeps its slot. The host is not told back.
            if (now - slot.lastRx >= BUSY) close(slot, now, tellHost = false)
            return
        }
        when (Wire.kind(inner)) {
            Wire.KIND_SEALED, Wire.KIND_SEALED_RELIABLE -> {
                if (inner.size > MAX_PACKET) return
                val c = try { Wire.parseSealedHeader(inner) } catch (e: MalformedPacket) { return }
                // Upstream accepts only packets to the joiner, mirroring those to the host downstream.
                if (c.dir != Wire.DIR_TO_JOINER) return
            }
            Wire.KIND_AUDIO -> {
                // Audio goes down only over fast paths, up to MAX_AUDIO_PACKET bytes.
                if (!slot.path.kind.fast || inner.size > MAX_AUDIO_PACKET) return
                val a = try { Wire.parseAudioHeader(inner) } catch (e: MalformedPacket) { return }
                if (a.dir != Wire.DIR_TO_JOINER) return
            }
            else -> return
        }
        // Set only after a valid reply. Answered slots are never evicted and count in activeKinds.
        slot.answered = true
        slot.path.send(inner)
    }

    fun onPathClosed(path: Path, now: Long) {
        byPath[path]?.let { close(it, now, tellHost = true) }
    }

    /** Expiry: open slots by client lastRx, resting slots by time in rest. */
    fun tick(now: Long) {
        // Closes after 30 s without client traffic.
        for (s in byId.values.filter { now - it.lastRx > Timing.FORGET_PATH }) close(s, now, tellHost = true)
        val it = resting.entries.iterator()
        while (it.hasNext() && now - it.next().value > SLOT_REST) it.remove()
    }

    // --- internals ---

    private fun open(path: Path, now: Long): Slot? {
        // Evict the oldest unanswered slot when MAX_UNANSWERED is reached or MAX_SLOTS is full.
        val unanswered = byId.values.filter { !it.answered }
        if (unanswered.size >= MAX_UNANSWERED || byId.size >= MAX_SLOTS) {
            // Oldest by openedAt, ties broken by id. If MAX_SLOTS answered slots are open, there
            // is nothing to evict and the path is refused.
            val old = unanswered.minWithOrNull(compareBy({ it.openedAt }, { it.id })) ?: return null
            close(old, now, tellHost = true)
        }
        // Null when all 65535 ids are open or resting.
        val id = freeId() ?: return null
        val s = Slot(id, path, now)
        byId[id] = s
        byPath[path] = s
        return s
    }

    private fun freeId(): Int? {
        // Tries each id in 1..0xffff once, starting after the last one issued. 0 is never issued.
        repeat(0xffff) {
            val id = nextId
            nextId = if (nextId >= 0xffff) 1 else nextId + 1
            if (!byId.containsKey(id) && !resting.containsKey(id)) return id
        }
        return null
    }

    private fun close(s: Slot, now: Long, tellHost: Boolean) {
        byId.remove(s.id)
        byPath.remove(s.path)
        resting.remove(s.id)
        // Re-inserting puts the id last even if it was already resting.
        resting[s.id] = now
        // The empty relay is the close signal, the same one onUpstream accepts from the host.
        if (tellHost) sendUp(Wire.relay(s.id, s.path.kind, ByteArray(0)), now)
    }

    companion object {
        const val MAX_SLOTS = 32             // slots
        const val MAX_UNANSWERED = 16        // … of which at most this many unanswered by the host
        const val HELLOS_PER_SECOND = 2      // HELLO packets accepted per second, per path
        const val SLOT_REST = 60_000_000L    // rest after close before the id may be reused
        const val BUSY = 1_000_000L
        const val RETRY_KEY = 66560
        val RELAYABLE = LinkKind.WIFI_AWARE.bit or LinkKind.BLUETOOTH.bit
    }
}
