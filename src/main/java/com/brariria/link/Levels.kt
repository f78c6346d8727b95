package com.brariria.link

/**
 * Four per-source level meters plus stereo main: six unsigned bytes (0..255) in the fixed
 * order A, B, C, D, then main-left, main-right.
 */
data class Levels(val a: Int, val b: Int, val c: Int, val d: Int, val mainL: Int, val mainR: Int) {
    /**
     * Any role other than B, C or D reads meter A.
     */
    fun channel(deck: Role): Int = when (deck) {
        Role.DECK_B -> b; Role.DECK_C -> c; Role.DECK_D -> d; else -> a
    }

    companion object {
        val SILENT = Levels(0, 0, 0, 0, 0, 0)
        fun of(bytes: ByteArray) = Levels(
            unsigned(bytes, 0), unsigned(bytes, 1), unsigned(bytes, 2),
            unsigned(bytes, 3), unsigned(bytes, 4), unsigned(bytes, 5),
        )
        /**
         * Masking turns a signed byte such as -1 into 255. Reading fewer than six bytes throws.
         */
        private fun unsigned(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 0xff
    }
}
