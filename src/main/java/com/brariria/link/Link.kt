package com.brariria.link

/** The largest data packet the link carries. */
internal const val MAX_PACKET = 160

/** The biggest packet that crosses a link, route header included. */
internal const val MAX_LINK_PACKET = 1405

/** Microsecond time, as the engines and playback pass it. */
typealias Micros = Long

/**
 * The delay line's time base, so playback and the link agree on "now": the JVM's
 * monotonic clock in microseconds. Tests pass their own clock as plain longs.
 */
val systemMicros: () -> Micros = { System.nanoTime() / 1000 }
