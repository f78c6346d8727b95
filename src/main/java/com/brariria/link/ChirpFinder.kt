/*
 * Finds a seeded reference chirp in a recording near each of several expected positions, using FFT
 * cross-correlation. find places slot k at first + k * spacing, adds a per-slot trim, and passes a
 * seed built from run and k to findOne. findOne searches a window around that point with a
 * band-limited, partly whitened correlation. It rates the strongest lag against the rest of the
 * window and then prefers an earlier strong local peak. It refines the chosen lag to a fraction of
 * a frame.
 */
package com.brariria.link

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class ChirpFinder(private val rate: Int = AUDIO_RATE) {

    /**
     * frames is the located start minus the due position, in fractional frames; quality is peak
     * over the RMS of the other lags.
     */
    data class Hit(val frames: Double, val quality: Double)

    fun find(
        rec: FloatArray, first: Double, slots: Int, run: Int,
        trims: List<Int> = List(slots) { 0 },
        spacing: Int = Chirp.SPACING,
        earlyMs: Int = EARLY, lateMs: Int = LATE
    ): List<Hit?> = List(slots) { k ->
        findOne(
            rec, first + k * spacing, (trims.getOrElse(k) { 0 }).toDouble() * rate / 1_000_000,
            Chirp.seedOf(run, k), earlyMs, lateMs
        )
    }

    private fun findOne(rec: FloatArray, due: Double, shift: Double, seed: Int, earlyMs: Int, lateMs: Int): Hit? {
        val early = earlyMs * rate / 1000
        val late = lateMs * rate / 1000
        val from = max(0, (due + shift - early).toInt())
        // The extra FRAMES lets a chirp starting at the late edge fit fully inside the window.
        val to = min(rec.size, (due + shift + late).toInt() + Chirp.FRAMES)
        val len = to - from
        val lags = len - Chirp.FRAMES + 1
        // Windows offering fewer lags than 50 ms worth of frames give no hit.
        if (lags < rate / 20) return null

        // Power-of-two size at least len + FRAMES keeps the circular correlation from wrapping onto
        // real lags; len 60000 gives 131072.
        val n = generateSequence(1) { it shl 1 }.first { it >= len + Chirp.FRAMES }
        val xr = DoubleArray(n).also { for (i in 0 until len) it[i] = rec[from + i].toDouble() }
        val xi = DoubleArray(n)
        val cr = DoubleArray(n).also { for (i in 0 until Chirp.FRAMES) it[i] = Chirp.sample(seed, i).toDouble() }
        val ci = DoubleArray(n)
        Fft.transform(xr, xi, false)
        Fft.transform(cr, ci, false)

        val lo = (LOW_HZ * n / rate).toInt()
        val hi = minOf(n / 2, (HIGH_HZ * n / rate).toInt())
        var peakMag = 0.0
        // Product of X and the conjugate of C, with its largest magnitude over the non-negative
        // bins setting the floor.
        for (k in 0..n / 2) {
            val re = xr[k] * cr[k] + xi[k] * ci[k]
            val im = xi[k] * cr[k] - xr[k] * ci[k]
            peakMag = max(peakMag, sqrt(re * re + im * im))
        }
        if (peakMag == 0.0) return null
        val floor = peakMag * 1e-9
        // Band-limited cross spectrum, magnitude partly whitened before the inverse transform
        for (k in 0 until n) {
            // Negative-frequency bins are mirrored so both halves share one band.
            val m = if (k <= n / 2) k else n - k
            if (m !in lo..hi) { xr[k] = 0.0; xi[k] = 0.0; continue }
            val pr = xr[k] * cr[k] + xi[k] * ci[k]
            val pi = xi[k] * cr[k] - xr[k] * ci[k]
            // WEIGHT 0.8 leaves each bin with magnitude to the power 0.2.
            val w = 1.0 / (sqrt(pr * pr + pi * pi) + floor).pow(WEIGHT)
            xr[k] = pr * w
            xi[k] = pi * w
        }
        // The real part at index l is the correlation for the chirp starting at from + l.
        Fft.transform(xr, xi, true)

        var best = 0
        for (l in 0 until lags) if (abs(xr[l]) > abs(xr[best])) best = l
        val peak = abs(xr[best])
        // Lags within 5 ms of the peak are left out of the noise estimate.
        val guard = rate * 5 / 1000
        var sum = 0.0
        var count = 0
        for (l in 0 until lags) if (abs(l - best) > guard) { sum += xr[l] * xr[l]; count++ }
        if (count == 0 || sum == 0.0) return null
        val quality = peak / sqrt(sum / count)
        if (quality < MIN_QUALITY) return null

        var pick = best
        val back = rate * DIRECT_MS / 1000
        // Starting at 1 keeps l - 1 in range. The earliest local maximum reaching half the peak,
        // within DIRECT_MS before it, wins over best.
        for (l in maxOf(1, best - back) until best) {
            val a = abs(xr[l])
            if (a >= peak * DIRECT_SHARE && a >= abs(xr[l - 1]) && a >= abs(xr[l + 1])) { pick = l; break }
        }
        var frac = 0.0
        if (pick > 0 && pick < lags - 1) {
            val a = abs(xr[pick - 1]); val b = abs(xr[pick]); val c = abs(xr[pick + 1])
            val d = a - 2 * b + c
            // Parabolic vertex: a=0.5, b=1, c=0.7 gives d=-0.8 and frac=0.125.
            if (d < 0) frac = (0.5 * (a - c) / d).coerceIn(-0.5, 0.5)
        }
        return Hit(from + pick + frac - due, quality)
    }

    companion object {
        const val EARLY = 350

        const val LATE = 650

        const val NEAR = 100

        const val LOW_HZ = 200.0

        const val HIGH_HZ = 12000.0

        const val WEIGHT = 0.8

        const val MIN_QUALITY = 8.0

        const val DIRECT_MS = 20

        const val DIRECT_SHARE = 0.5
    }
}
