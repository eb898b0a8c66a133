/*
 * Random2 leaves only nextBits abstract, and every nextInt, nextLong and nextDouble variant is
 * built from it or from the other open methods, so a subclass may supply just nextBits or also
 * override faster paths. The ranged forms call checkRangeBounds first, then choose between
 * power-of-two sizes, rejection sampling and redrawing whole values when the span overflows. The
 * Default companion is itself a Random2 and forwards every call to one implementation created by
 * PlatformRandomSource when the companion is initialised.
 */
package random

import java.io.Serializable
import kotlin.math.absoluteValue
import platform.PlatformRandomSource

abstract class Random2 {
    abstract fun nextBits(bitCount: Int): Int

    open fun nextInt(): Int = nextBits(32)

    open fun nextInt(until: Int): Int = nextInt(0, until)
    /**
     * The size n = until - from may overflow; exactly 2^31 wraps to Int.MIN_VALUE, which still
     * counts as a power of two here, because MIN_VALUE and its negation are equal.
     */
    open fun nextInt(from: Int, until: Int): Int {
        checkRangeBounds(from, until)

        val n = until - from

        return when {
            n > 0 || n == Int.MIN_VALUE -> {
                from + if (n and -n == n) {
                    val nBits = fastLog2(n)
                    nextBits(nBits)
                } else {
                    var bits: Int
                    var value: Int
                    do {
                        // bits is a non-negative 31-bit value, and bits - value is the start of
                        // its block of n; if that block cannot fit whole below Int.MAX_VALUE, the
                        // sum overflows negative and the draw is repeated. For n = 2^30 + 1, every
                        // bits >= n is rejected, so only 0..n-1 are kept.
                        bits = nextInt().ushr(1)
                        value = bits % n
                    } while (bits - value + (n - 1) < 0)
                    value
                }
            }
            else -> {
                // The range does not fit in an Int: draw until the value lies inside it
                var rnd: Int
                do {
                    rnd = nextInt()
                } while (rnd < from || rnd >= until)
                rnd
            }
        }
    }
    /**
     * The low int is added as signed, so a negative low word borrows from the high word: high 1
     * and low -1 give (1 shl 32) - 1 = 0xFFFFFFFF.
     */
    open fun nextLong(): Long = (nextInt().toLong() shl 32) + nextInt()

    open fun nextLong(until: Long): Long = nextLong(0L, until)
    open fun nextLong(from: Long, until: Long): Long {
        checkRangeBounds(from, until)
        val n = until - from
        // A power-of-two n has a single set bit, so it lies wholly in n_lo or wholly in n_hi,
        // which picks the branch below.
        var n_hi = n.ushr(32).toInt()
        val n_lo = n.toInt()

        when {
            n > 0 -> {
                val v = when {
                    n and -n == n -> {
                        if (n_lo != 0) {
                            val lowBits = nextBits(fastLog2(n_lo)).toLong() and 0xFFFF_FFFFL
                            lowBits
                        } else if (n_hi == 1) {
                            // n_hi == 1 means n is exactly 2^32, so one full int masked to
                            // 0..2^32-1 covers the whole range.
                            val vHi = nextInt().toLong() and 0xFFFF_FFFFL
                            val vLo: Long = 0
                            vLo or vHi
                        } else {
                            // Larger powers of two take fastLog2(n_hi) random bits as the high
                            // word and a full unsigned 32-bit int as the low word.
                            val vHi = (nextBits(fastLog2(n_hi)).toLong()) shl 32
                            val vLo = nextInt().toLong() and 0xFFFF_FFFFL
                            vHi + vLo
                        }
                    }
                    else -> {
                        var v: Long
                        do {
                            // The same block-overflow rejection as in nextInt, on a non-negative
                            // 63-bit value.
                            val bits = nextLong().ushr(1)
                            v = bits % n
                        } while (bits - v + (n - 1) < 0)
                        v
                    }
                }
                return from + v
            }
            else -> {
                // The range does not fit in a Long: draw until the value lies inside it
                var rnd: Long
                do {
                    rnd = nextLong()
                } while (rnd < from || rnd >= until)
                return rnd
            }
        }
    }

    open fun nextDouble(): Double {
        // Draws 26 and 27 bits, 53 in total, which is the precision of a double's significand.
        return doubleFromParts(nextBits(26), nextBits(27))
    }

    open fun nextDouble(from: Double, until: Double): Double {
        checkRangeBounds(from, until)

        val size = until - from
        val rnd: Double

        rnd = when {
            size.isInfinite() && from.absoluteValue <= Double.MAX_VALUE && until.absoluteValue <= Double.MAX_VALUE -> {
                // (from, until) covers a range greater than Double.MAX_VALUE so generated Double value
                // can overflow to infinity when scaled by its size.
                // Scale by half of the range instead and add the result twice.
                var x = nextDouble()
                val y = until / 2 - from / 2
                // until - from == y + y == inf
                val r = from + x * y + x * y
                r
            }
            else -> {
                from + nextDouble() * size
            }
        }

        // Rounding in from + x * size can yield until itself, so such a result becomes the largest
        // double below until, keeping the upper bound exclusive.
        return if (rnd >= until) Math.nextAfter(until, Double.NEGATIVE_INFINITY) else rnd
    }

    companion object Default : Random2(), Serializable {
        /**
         * Created once, when the companion is first initialised, and shared by every call made
         * through Random2.Default.
         */
        private val defaultImplementation: Random2 = PlatformRandomSource.implementation.createDefault()

        override fun nextBits(bitCount: Int): Int = defaultImplementation.nextBits(bitCount)

        override fun nextInt(): Int = defaultImplementation.nextInt()
        override fun nextInt(until: Int): Int = defaultImplementation.nextInt(until)
        override fun nextInt(from: Int, until: Int): Int = defaultImplementation.nextInt(from, until)

        override fun nextLong(): Long = defaultImplementation.nextLong()
        override fun nextLong(until: Long): Long = defaultImplementation.nextLong(until)
        override fun nextLong(from: Long, until: Long): Long = defaultImplementation.nextLong(from, until)

        override fun nextDouble(): Double = defaultImplementation.nextDouble()
        override fun nextDouble(from: Double, until: Double): Double = defaultImplementation.nextDouble(from, until)
    }
}
