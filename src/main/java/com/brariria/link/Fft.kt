/*
 * Computes an in-place iterative radix-2 FFT: the values are first reordered by bit-reversed
 * index, then butterfly passes with block lengths 2, 4, … up to n combine them using twiddle
 * factors.
 */
package com.brariria.link

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** In-place radix-2 complex FFT over a real and an imaginary array of one power-of-two length. */
internal object Fft {
    /** Transforms [re] and [im] in place; [inverse] transforms back, scaled by 1/n. */
    fun transform(re: DoubleArray, im: DoubleArray, inverse: Boolean) {
        val n = re.size
        // For n = 8 the reorder loop below swaps index 1 with 4 and 3 with 6.
        require(n == im.size && n and (n - 1) == 0)
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) {
                re[i] = re[j].also { re[j] = re[i] }
                im[i] = im[j].also { im[j] = im[i] }
            }
        }
        // Forward uses the negative exponent; inverse uses the positive one and divides by n at
        // the end.
        val sign = if (inverse) 1.0 else -1.0
        var len = 2
        while (len <= n) {
            val angle = sign * 2 * PI / len
            val half = len / 2
            for (k in 0 until half) {
                val wr = cos(angle * k)
                val wi = sin(angle * k)
                for (start in 0 until n step len) {
                    val a = start + k
                    val b = a + half
                    val tr = re[b] * wr - im[b] * wi
                    val ti = re[b] * wi + im[b] * wr
                    re[b] = re[a] - tr; im[b] = im[a] - ti
                    re[a] += tr; im[a] += ti
                }
            }
            len = len shl 1
        }
        if (inverse) for (i in 0 until n) { re[i] /= n; im[i] /= n }
    }
}
