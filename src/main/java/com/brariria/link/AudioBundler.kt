package com.brariria.link

/**
 * The sender's bundler: held blocks pack together until [flush] closes the window ([HOLD]) or [add] finds them
 * full, and each emitted packet carries a whole run of consecutive blocks.
 *
 * @param send one packed payload, whether it is urgent — carried over from any block in the run that asked for it —
 * and the time it was sent.
 */
class AudioBundler(private val send: (payload: ByteArray, urgent: Boolean, now: Long) -> Unit) {
    private val held = ArrayList<AudioBlock>()
    private var data = 0           // the summed data size of the held blocks
    private var since = 0L         // when the first held block was added — the window closes HOLD after this
    private var urgent = false

    /** Take one block in — which sends the held packet first if the block does not follow it or fit in it. */
    fun add(b: AudioBlock, now: Long, urgent: Boolean) {
        // The held blocks are consecutive, so removing from the end drops exactly the suffix the
        // new timeline repeats.
        if (held.isNotEmpty() && laterGen(b.gen, held[0].gen)) {   // the timeline reset: drop held blocks at or past this one
            while (held.isNotEmpty() && held.last().block >= b.block) data -= held.removeAt(held.size - 1).data.size
            // clear() also resets urgent and data, so an emptied run carries no urgency from
            // blocks that were dropped.
            if (held.isEmpty()) clear()
        }
        if (held.isNotEmpty() && !AudioPacket.follows(held, data, b)) send(now)   // not the next block, or no room for it
        if (held.isEmpty()) since = now       // the run's staleness starts with its first block
        held.add(b)
        data += b.data.size
        this.urgent = this.urgent || urgent
        // The smallest possible next block is 1 byte. If even that would not fit, or the count
        // byte is used up, the run goes now instead of waiting out HOLD.
        if (AudioPacket.full(held.size, data)) send(now)
    }

    /** Send whatever is held once it has waited [HOLD], or right away when [all] is set or the held blocks are urgent. */
    fun flush(now: Long, all: Boolean = false) {
        if (held.isNotEmpty() && (all || urgent || now - since >= HOLD)) send(now)
    }

    /** Forget what is held, without sending it. */
    fun clear() {
        held.clear(); data = 0; urgent = false
    }

    private fun send(now: Long) {
        // clear() empties held and resets urgent, so both are captured before it runs.
        val blocks = held.toList()
        val everyPath = urgent
        clear()
        send.invoke(AudioPacket.encode(blocks, now), everyPath, now)
    }

    companion object {
        const val HOLD = 40_000L
    }
}
