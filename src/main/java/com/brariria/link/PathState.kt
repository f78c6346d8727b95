package com.brariria.link

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Live health tracked per path. Pure state; the link drives it. */
class PathState(val path: Path, private val addedAt: Long) {
    // Round trip keeps `EWMA(1/8)`. Jitter keeps a second `EWMA(1/8)` of `abs(sample - rtt)`.
    var rtt: Double = -1.0
    var jitter: Double = 0.0

    // Smoothed copy lag in microseconds (`EWMA(1/16)`); negative until the first sample.
    var lag: Double = -1.0

    // Local time in microseconds of the last ping / last valid pong; `Long.MIN_VALUE / 2` is "never".
    var lastPingAt: Long = Long.MIN_VALUE / 2
    var lastPongAt: Long = Long.MIN_VALUE / 2

    // Local time in microseconds of the last datagram from the peer on this path.
    var lastRx: Long = Long.MIN_VALUE / 2

    // Datagrams from the peer that arrived first on this path, for delivery share.
    var firstArrivals: Long = 0L

    // When this path last re-acknowledged; `Long.MIN_VALUE / 2` is "never".
    var lastReAck: Long = Long.MIN_VALUE / 2

    private var nextPingId: Int = 0
    private val outstanding = mutableMapOf<Int, Long>()

    // Send time of the latest ping whose pong came back; older unanswered pings are not counted as overdue.
    private var answeredSent: Long = Long.MIN_VALUE / 2

    // Ping outcomes for loss%, one flag per attempt (true = lost), newest overwriting oldest.
    private val results = BooleanArray(32)
    private var resultCount: Int = 0

    /** Up, not silent, measured, and no unanswered ping is overdue. */
    fun healthy(now: Long): Boolean {
        if (!up(now) || silent(now) || rtt < 0) return false
        // Overdue after twice the RTT plus four jitters, never under 120 ms. For example, rtt 80
        // ms and jitter 10 ms give 200 ms.
        val overdue = max(Timing.STALL_MIN, (2.0 * rtt + 4.0 * jitter).toLong())
        // Pings sent before the latest answered one are ignored, so one pong clears older
        // stragglers.
        return outstanding.values.none { time -> time > answeredSent && now - time > overdue }
    }

    /**
     * The `Long.MIN_VALUE / 2` sentinel keeps `now - lastPongAt` from overflowing and reads as
     * down.
     */
    fun up(now: Long): Boolean = now - lastPongAt < Timing.DOWN_AFTER

    fun silent(now: Long): Boolean = if (lastRx == Long.MIN_VALUE / 2) {
        now - addedAt > Timing.NEVER_HEARD_GRACE
    } else {
        now - lastRx > Timing.QUIET_AFTER
    }

    /** Allocate the next ping id and record its send time. */
    fun newPing(now: Long): Int {
        lastPingAt = now
        val id = nextPingId++
        outstanding[id] = now
        // Bound the map: going past this prunes the oldest (counted as loss).
        if (outstanding.size > 16) {
            // `mutableMapOf` keeps insertion order and ids only grow, so the first key is the
            // oldest ping.
            val oldestKey = outstanding.keys.first()
            if (outstanding.remove(oldestKey) != null) record(lost = true)
        }
        return id
    }

    /** Fold in a pong. Returns measured RTT in microseconds, or null if the id is unknown or its send time doesn't match. */
    fun onPong(id: Int, t1: Long, t2: Long, t3: Long, now: Long): Long? {
        val sent = outstanding.remove(id) ?: return null
        if (sent != t1) return null
        // The peer's hold time `t3 - t2` is taken on the peer's own clock, so clock offset
        // cancels. A pong 40 ms after t1 with a 0.5 ms hold gives 39.5 ms.
        val sample = (now - t1 - (t3 - t2)).coerceAtLeast(0L)
        if (rtt < 0) {
            rtt = sample.toDouble()
        } else {
            // Jitter is updated first so the deviation is measured against the previous smoothed
            // RTT.
            jitter += (abs(sample.toDouble() - rtt) - jitter) / 8.0
            rtt += (sample.toDouble() - rtt) / 8.0
        }
        lastPongAt = now
        // This only moves forward, so a late pong for an older ping can't pull it back.
        if (t1 > answeredSent) answeredSent = t1
        record(lost = false)
        return sample
    }

    /** Prune pings older than 1 s; each expiry counts as loss. */
    fun expirePings(now: Long) {
        val iterator = outstanding.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (now - entry.value > Timing.PING_TIMEOUT) {
                iterator.remove()
                record(lost = true)
            }
        }
    }

    /** Folds a copy's lag, in microseconds, into [lag]. */
    fun onCopy(lagMicros: Long) {
        lag = if (lag < 0) lagMicros.toDouble() else lag + (lagMicros - lag) / 16.0
    }

    /** Loss is only judged with enough samples, and counts once more than an eighth of them were lost. */
    fun lossy(): Boolean {
        // Until the buffer wraps, only the first `resultCount` slots are filled.
        val lost = min(resultCount, results.size)
        if (lost < 8) return false // below minimum sample: unjudgeable
        val dropped = (0 until lost).count { results[it] }
        // 2 lost of 16 is exactly 12.5% and passes; 3 of 16 is lossy.
        return dropped * 8 > lost // strictly more than 12.5%
    }

    private fun record(lost: Boolean) {
        results[resultCount % results.size] = lost
        resultCount += 1
    }

    /** A snapshot of this path as [LinkInfo]. */
    fun info(now: Long, totalFirsts: Long): LinkInfo {
        val lost = min(resultCount, results.size)
        val rttMilliseconds = if (rtt < 0) null else (rtt / 1000.0).toFloat()
        val jitterMilliseconds = if (rtt < 0) null else (jitter / 1000.0).toFloat()
        // Integer percent, truncated: 1 lost of 3 gives 33.
        val loss = if (lost == 0) null else ((0 until lost).count { results[it] } * 100 / lost)
        val lagMilliseconds = if (lag < 0) null else (lag / 1000.0).toFloat()
        val share = if (totalFirsts == 0L) 0f else firstArrivals.toFloat() / totalFirsts
        return LinkInfo(path.kind, up(now), rttMilliseconds, jitterMilliseconds, loss, lagMilliseconds, share, path.via)
    }
}
