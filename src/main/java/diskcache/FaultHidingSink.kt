/*
 * Wraps an Okio sink so that failures in write, flush and close go to a callback instead of being
 * thrown. After the first failure, later writes are discarded quietly.
 */
package diskcache

import java.io.IOException
import okio.Buffer
import okio.ForwardingSink
import okio.Sink

/**
 * A Sink which hides errors from the wrapped Sink.
 */
internal class FaultHidingSink(
    delegate: Sink,
    private val onException: (IOException) -> Unit
) : ForwardingSink(delegate) {
    /**
     * Never reset, so one failure stops all later writes from reaching the delegate.
     */
    private var hadError = false

    override fun close() {
        try {
            super.close()
        } catch (e: IOException) {
            hadError = true
            onException(e)
        }
    }

    override fun flush() {
        try {
            super.flush()
        } catch (e: IOException) {
            hadError = true
            onException(e)
        }
    }

    override fun write(source: Buffer, byteCount: Long) {
        if (hadError) {
            // Consumes the bytes as if they had been written.
            source.skip(byteCount)
            return
        }

        try {
            super.write(source, byteCount)
        } catch (e: IOException) {
            hadError = true
            onException(e)
        }
    }
}
