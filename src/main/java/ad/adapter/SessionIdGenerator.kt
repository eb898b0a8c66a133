package ad.adapter

import java.util.concurrent.atomic.AtomicLong

internal class SessionIdGenerator(private val clock: () -> Long) {

    /**
     * Last issued session id.
     *
     * Layout:
     *  - lower 16 bits => sequence counter,
     *  - upper bits => milliseconds since 2024/01/01 00:00:00 UTC, masked to 47 bits.
     *
     * The timestamp is re-captured once the 16-bit sequence counter is exhausted.
     */
    private val lastId = AtomicLong(
        pack(
            sessionMs = sessionMillis(),
            sequence = 0L
        )
    )

    fun nextId(): Long {
        // Retry when another thread advanced lastId between the read and the swap.
        while (true) {
            val current = lastId.get()
            val seconds = current and 0xFFFFL
            // Sequence 0 appears only in the initial value, so returned ids always carry a
            // sequence from 1 to 0xFFFF.
            val next = if (seconds < 0xFFFFL) {
                current + 1
            }
            else {
                // Recalculate the timestamp once the sequence counter is exhausted.
                pack(sessionMillis(), 1)
            }
            if (lastId.compareAndSet(current, next)) {
                return next
            }
        }
    }

    private fun pack(sessionMs: Long, sequence: Long): Long {
        return (sessionMs shl 16) or sequence
    }

    private fun sessionMillis(): Long {
        // The 47-bit mask plus the 16-bit shift leaves bit 63 clear, so ids are never negative;
        // 1000 ms past the origin gives a first id of 65,536,001.
        return (clock() - SESSION_START_MILLIS) and 0x7FFF_FFFF_FFFFL
    }

    companion object {
        /** Origin of the session timestamp (2024/01/01 00:00:00 UTC). */
        private const val SESSION_START_MILLIS = 1_704_067_200_000L
        private val DEFAULT = SessionIdGenerator(System::currentTimeMillis)

        fun getInstance(): SessionIdGenerator {
            return DEFAULT
        }
    }
}
