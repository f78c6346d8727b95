package com.brariria.link

/**
 * Audio travels the link as [AudioBlock]s — a deck's main mix next to its cue mix, on one sequence of numbers per bus.
 * Which buses a receiver asked to hear is a mask of these.
 */
enum class AudioBus(val wire: Int, val label: String) {
    MAIN(0, "Main"),
    CUE(1, "Cue");

    /**
     * MAIN is bit 1 and CUE is bit 2; a mask of 3 means both.
     */
    val bit: Int get() = 1 shl wire

    companion object {
        fun fromWire(v: Int): AudioBus? = entries.firstOrNull { it.wire == v }
        fun mask(buses: Collection<AudioBus>): Int = buses.fold(0) { acc, b -> acc or b.bit }
        /**
         * Mask bits that match no bus are ignored.
         */
        fun of(mask: Int): Set<AudioBus> = entries.filter { mask and it.bit != 0 }.toSet()
    }
}
