/*
 * Keeps five state words that shift down on each nextInt, with the oldest word xor-shifted into
 * the newest one. A counter rises by 362437 on every step and is added to the output. nextBits
 * takes its value from nextInt through takeUpperBits.
 */
package random

import java.io.Serializable

internal class XorWowRandom internal constructor(
    private var x: Int,
    private var y: Int,
    private var z: Int,
    private var w: Int,
    private var v: Int,
    private var addend: Int
) : Random2(), Serializable {

    /**
     * v = seed1.inv() makes x or v non-zero for any seeds, since seed1 = 0 gives v = -1, so this
     * constructor always passes the state check.
     */
    internal constructor(seed1: Int, seed2: Int) :
            this(seed1, seed2, 0, 0, seed1.inv(), (seed1 shl 10) xor (seed2 ushr 4))

    /**
     * Throws if x, y, z, w and v are all zero, then drops 64 outputs, so a caller's first value
     * comes after 64 state steps.
     */
    init {
        checkNonZeroState()
        repeat(64) { nextInt() }
    }

    private fun checkNonZeroState() {
        require(((x or y or z or w or v) != 0)) { "Initial state must have at least one non-zero element." }
    }

    override fun nextBits(bitCount: Int): Int = takeUpperBits(nextInt(), bitCount)

    override fun nextInt(): Int {
        // Shift the state words down and mix the oldest one into the new last word
        val t = x
        val s = y
        x = s; y = z; z = w; val v0 = v

        val t2 = t xor (t ushr 2)
        w = v0
        val v1 = (v0 xor (v0 shl 4)) xor (t2 xor (t2 shl 1))
        v = v1

        addend += 362437
        return v1 + addend
    }

    private companion object
}
