/*
 * Exposes one shared pool of byte buffers built by ByteBufferPool.
 */
package buffers

import pools.ByteBufferPool
import pools.Pool
import java.nio.ByteBuffer

val pool: Pool<ByteBuffer> = ByteBufferPool(2048, 4098)
