/*
 * Gives each thread its own java.util.Random, created on that thread's first draw, behind the
 * AbstractRandom forwarding.
 */
package random

import java.util.Random

internal class ThreadLocalRandom : AbstractRandom() {

    private val randomHolder = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override val random: Random
        get() = randomHolder.get()
}
