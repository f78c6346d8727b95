package com.brariria.link.controller

/** The two deck pairs a controller can drive. */
enum class ControllerDecks(val label: String) {
    AB("A+B"),
    CD("C+D");

    companion object {
        /**
         * The pair to hand out next: C+D if more controllers are on A+B than
         * on C+D, otherwise A+B.
         */
        fun next(playing: Collection<ControllerDecks>): ControllerDecks {
            val ab = playing.count { it == AB }
            val cd = playing.count { it == CD }
            // Ties, including an empty collection, go to A+B. For example, [AB, AB, CD] gives CD.
            return if (ab > cd) CD else AB
        }
    }
}
