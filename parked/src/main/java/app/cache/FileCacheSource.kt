/*
 * Holds a cache entry's metadata and hands out one buffered body source, opening it from the
 * snapshot path when no source is held. source() and close() are synchronized on the instance;
 * after close() every source() call throws IllegalStateException, and close() quietly closes the
 * source and deletes any snapshot file.
 */
package app.cache

import app.util.closeQuietly
import java.io.File
import okio.BufferedSource
import okio.FileSystem
import okio.Path
import okio.buffer

class FileCacheSource(
    source: BufferedSource,
    private val cacheDirectory: File,
    private val metadata: CacheEntry.Metadata?,
) : CacheEntry() {

    private var closed = false
    private var snapshot: Path? = null
    private var source: BufferedSource? = source

    init {
        require(cacheDirectory.isDirectory) { "cacheDirectory must be a directory." }
    }

    val fileSystem: FileSystem get() = FileSystem.SYSTEM

    private fun checkNotClosed() {
        if (closed) {
            throw IllegalStateException("closed")
        }
    }

    override
    @Synchronized fun close() {
        closed = true
        source?.let { source -> source.closeQuietly() }
        snapshot?.let { snapshot -> fileSystem.delete(snapshot) }
    }

    override fun metadata() = metadata

    @Synchronized override fun source(): BufferedSource {
        checkNotClosed()
        val source = source

        if (source != null) {
            return source
        }

        // The opened reader is stored, so later calls return the same source.
        return fileSystem.source(snapshot!!).buffer().also { this.source = it }
    }
}
