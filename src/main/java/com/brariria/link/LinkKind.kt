package com.brariria.link

/**
 * The paths the link can speak over.
 */
enum class LinkKind(
    val label: String,
    /** Carries full-quality audio. */
    val fast: Boolean,
    /** The value identifying this path on the wire. */
    val wire: Int,
) {
    /**
     * Wire values must stay distinct and under 32, since bit shifts 1 by wire into an Int mask.
     */
    WIFI_AWARE("Wi-Fi Aware", fast = true, wire = 0),

    LAN("Local Wi-Fi", fast = true, wire = 1),

    BLUETOOTH("Bluetooth", fast = false, wire = 2),

    USB("USB cable", fast = true, wire = 3),

    /** This phone itself. */
    LOCAL("This phone", fast = false, wire = 4);

    /** The bit identifying this path in a path-set mask. */
    val bit: Int get() = 1 shl wire

    companion object {
        /**
         * Returns null for wire values no kind uses.
         */
        fun fromWire(v: Int) = entries.firstOrNull { it.wire == v }

        /** Pack a set of paths into a bitmask. */
        fun mask(kinds: Collection<LinkKind>): Int = kinds.fold(0) { acc, k -> acc or k.bit }

        /** Unpack [mask] back into the kinds in the set. */
        fun of(mask: Int): Set<LinkKind> = entries.filter { mask and it.bit != 0 }.toSet()
    }
}
