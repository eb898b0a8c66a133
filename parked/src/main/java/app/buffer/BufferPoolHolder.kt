/*
 * Holds a single ByteBuffer pool, created once in the companion and exposed statically to Java
 * callers.
 */
package app.buffer

import java.nio.ByteBuffer
import pooling.BufferPool
import pooling.Pool

class BufferPoolHolder {
    companion object {
        @JvmStatic
        val pool: Pool<ByteBuffer> = BufferPool(
            2048,
            4098
        )
    }
}
