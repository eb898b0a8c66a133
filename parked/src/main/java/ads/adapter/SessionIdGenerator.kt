/*
 * Produces 64-bit session ids from a clock by packing elapsed milliseconds above a per-timestamp
 * sequence, all held in one atomic counter shared by every caller of the default instance.
 */
package ads.adapter

import androidx.annotation.RestrictTo
import java.util.concurrent.atomic.AtomicLong

/**
 * Ids pack a 47-bit timestamp (milliseconds since 2024-01-01 UTC) above a 16-bit sequence.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class SessionIdGenerator(private val clock: () -> Long) {
    companion object {
        private const val SEQ_BITS = 16
        private const val SEQ_MASK = (1L shl SEQ_BITS) - 1
        private const val TS_BITS = 47
        /**
         * The 47 timestamp bits shifted left by 16 fill 63 bits, so composed ids stay
         * non-negative.
         */
        private const val TS_MASK = (1L shl TS_BITS) - 1
        private const val EPOCH_2024_01_01 = 1704067200000L
        private val DEFAULT = SessionIdGenerator(System::currentTimeMillis)

        fun getInstance() = DEFAULT
    }

    /**
     * Seeded with sequence 0, so the first nextId() returns sequence 1. For example, timestamp 5
     * gives 327680 and then 327681.
     */
    private val counter = AtomicLong(compose(currentSessionMs(), 0))

    private fun compose(sessionMs: Long, sequence: Long): Long {
        return (sessionMs shl SEQ_BITS) or sequence
    }

    private fun currentSessionMs(): Long {
        return (clock() - EPOCH_2024_01_01) and TS_MASK
    }

    fun nextId(): Long {
        var prev: Long
        var next: Long
        // This is a compare-and-set retry. If another thread changed the counter between the get
        // and the set, the step is recomputed from the new value.
        do {
            prev = counter.get()
            val prevSequence = prev and SEQ_MASK
            next = if (prevSequence >= SEQ_MASK) {
                compose(currentSessionMs(), 1) // reset sequence and refresh timestamp
            } else {
                prev + 1 // next sequence, same timestamp
            }
        } while (!counter.compareAndSet(prev, next))
        return next
    }
}
