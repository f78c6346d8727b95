package com.brariria.link

/** Start and length in ms of a `beats`-beat loop at `startMs`, clipped to the track end. Pure. */
fun loopMs(beats: Double, startMs: Double, bpm: Float?, durationMs: Int): Pair<Double, Double>? {
    if (beats <= 0 || bpm == null || bpm <= 0) return null
    // Four beats at 120 bpm is 2000 ms; the length is cut to what remains after startMs.
    val len = minOf(beats * 60000.0 / bpm, durationMs - startMs)
    return if (len > 0) startMs to len else null
}

/** Wraps an out-of-range position back into the loop. */
fun wrapInLoop(posMs: Double, startMs: Double, lenMs: Double): Double {
    if (lenMs <= 0 || (posMs >= startMs && posMs < startMs + lenMs)) return posMs
    // Kotlin's % keeps the dividend's sign, so a position before the loop gives a negative offset
    // that is shifted up.
    val off = (posMs - startMs) % lenMs
    return startMs + if (off < 0) off + lenMs else off
}

/** True when `a` is a newer uint16 than `b`, wraparound-aware. */
fun newerSerial(a: Int, b: Int): Boolean {
    // Example: a=1, b=0xFFFF gives d=2, so a is newer; d of 0 or 0x8000 and up is not.
    val d = ((a - b) and 0xFFFF)
    return d in 1..0x7FFF
}

/** Squeezes host peaks to at most `max` columns, keeping each bucket's highest peak. */
fun squeezeWave(peaks: ByteArray, max: Int = 96): ByteArray {
    if (peaks.size <= max) return peaks
    val out = ByteArray(max)
    for (i in 0 until max) {
        // Buckets cover every input byte; 200 peaks into 96 columns gives buckets of two or three.
        val from = i * peaks.size / max
        val to = maxOf(from + 1, (i + 1) * peaks.size / max)
        var m = 0
        for (j in from until to) m = maxOf(m, peaks[j].toInt() and 0xFF)
        out[i] = m.toByte()
    }
    return out
}
