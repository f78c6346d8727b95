package com.brariria.link

/**
 * The output-meter scale: the dB thresholds of the meter segments.
 */
internal object Meter {
    /** Where each lit segment starts (dB; −∞ lights nothing). */
    val STEPS = floatArrayOf(-45f, -39f, -33f, -27f, -24f, -21f, -18f, -15f, -12f, -9f, -6f, -4f, -2f, -1f, 0f)

    /** The first loud step (−4 dB). */
    const val LOUD_FROM = 11

    /** The clip step (0 dB). */
    const val CLIP = 14

    /** The dB a level value maps to (0 or less → −∞, else half a dB per step below +96). */
    fun db(i: Int): Float = if (i <= 0) Float.NEGATIVE_INFINITY else i / 2f - 96f

    /** Count of segments lit at [db]. */
    fun lit(db: Float): Int = STEPS.count { db >= it }
}
