package com.brariria.link

/**
 * One medium's connection toward one peer.
 */
interface Path {
    /** The medium this path runs over. */
    val kind: LinkKind

    /** Send one packet over this path; returns whether it was sent. */
    fun send(packet: ByteArray): Boolean

    /** The group member relaying this path on our behalf, or null for a direct path. */
    val via: Int? get() = null
}
