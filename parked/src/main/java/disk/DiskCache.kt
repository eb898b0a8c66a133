package disk

import c0.j_2
import java.io.File
import nc.c0_2
import nc.g
import nc.l_2
import nc.x_2
import disk.p_2

/**
 * A file system-backed cache entry.
 *
 * @param source The source that can be read to access the cached data.
 * @param cacheDirectory The directory contain the cached data.
 * @param metadata Any custom metadata associated with this entry.
 */
internal class DiskCache(
    source: g,
    cacheDirectory: File,
    private val metadata: p_2.a_2?
) : p_2() {
    /**
     * Fails construction unless the directory already exists as a directory.
     */
    init {
        require(cacheDirectory.isDirectory) { "cacheDirectory must be a directory." }
    }

    private val directory: File = cacheDirectory
    private var source: g? = source
    private var snapshot: c0_2? = null
    private var closed = false

    fun getFileSystem(): l_2 = l_2.b

    /**
     * Synchronized with close(), so a source cannot be opened or cached while the entry is being
     * closed.
     */
    @Synchronized
    override fun h(): g {
        checkNotClosed()

        if (source != null) return source!!

        val fileSystem = getFileSystem()
        // Opens a source only when none is cached, and stores it so later calls reuse it.
        return x_2.d(fileSystem.s(snapshot!!)).also { source = it }
    }

    override fun d() = metadata

    @Synchronized
    override fun close() {
        // Set first, so any later h() call fails the closed check.
        closed = true

        source?.let { j_2.d(it) }
        snapshot?.let { getFileSystem().h(it) }
    }

    private fun checkNotClosed() = check(!closed) { "closed" }
}
