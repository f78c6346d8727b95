package com.brariria.link

/**
 * The overview share: the mapping between decks and their channels, and the byte layout
 * of a share value.
 */
object OverviewShare {
    /** The lowest overview channel. */
    const val FIRST = 10

    /** The channel a deck's share rides. */
    fun channel(deck: Role): Int = FIRST + Role.DECKS.indexOf(deck)

    /** The deck an overview channel carries (null outside the range). */
    fun deck(channel: Int): Role? = Role.DECKS.getOrNull(channel - FIRST)

    /** The share value: the serial's low 16 bits big-endian, the peaks after it. */
    fun pack(serial: Int, peaks: ByteArray): ByteArray =
        byteArrayOf((serial shr 8).toByte(), serial.toByte()) + peaks
}
