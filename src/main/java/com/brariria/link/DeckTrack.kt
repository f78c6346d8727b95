/*
 * A deck's track metadata and waveform peaks, compared by value including the wave bytes, with an
 * unloaded EMPTY placeholder.
 */
package com.brariria.link

data class DeckTrack(
    val serial: Int,
    val title: String,
    val artist: String,
    val durationMs: Int,
    val bpm: Float?,
    val wave: ByteArray = ByteArray(0),
    val firstBeatMs: Float = 0f,
    val key: String = ""
) {
    /**
     * A track counts as loaded once it has a positive duration or any title; EMPTY has neither.
     */
    val loaded: Boolean get() = durationMs > 0 || title.isNotEmpty()

    // Custom equals so the ByteArray `wave` is compared by content
    override fun equals(other: Any?): Boolean =
        other is DeckTrack && serial == other.serial && title == other.title &&
                artist == other.artist && durationMs == other.durationMs && bpm == other.bpm &&
                wave.contentEquals(other.wave) &&
                firstBeatMs == other.firstBeatMs && key == other.key

    /**
     * Hashes only serial and title, which equals also compares, so equal tracks still hash alike.
     */
    override fun hashCode(): Int = serial * 31 + title.hashCode()

    companion object {
        val EMPTY = DeckTrack(0, "", "", 0, null)
    }
}
