/*
 * Adapts a java.util.Random that each subclass supplies to Random2, forwarding whole-number,
 * bounded-int, long and double draws straight to it, while bit draws pass its nextInt through
 * takeUpperBits.
 */
package random

import java.util.Random

internal abstract class AbstractRandom : Random2() {

    abstract val random: Random

    override fun nextBits(bitCount: Int): Int = takeUpperBits(random.nextInt(), bitCount)

    override fun nextInt(): Int = random.nextInt()
    override fun nextInt(until: Int): Int = random.nextInt(until)

    override fun nextLong(): Long = random.nextLong()
    override fun nextDouble(): Double = random.nextDouble()
}
