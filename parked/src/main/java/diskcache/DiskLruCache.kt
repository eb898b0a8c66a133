/*
 * Adapts an LruStore to the DiskCache interface and turns every caller key into an MD5 hex string
 * before lookup. Each entry holds two files: index 0 is exposed as metadata and index 1 as data.
 * Editors and snapshots from the store are wrapped, so callers can move between them through the
 * same interface.
 */
package diskcache

import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path
import ti.m0_2

/**
 * LRU cache that stores values as files on Okio.
 */
internal class DiskLruCache(
    val maxSize: Long,
    val directory: Path,
    override val fileSystem: FileSystem,
    cleanupDispatcher: m0_2
) : DiskCache {
    /**
     * valueCount = 2 matches the two file indices, 0 and 1, that the wrappers below use.
     */
    private val cache = LruStore(
        fileSystem = fileSystem,
        path = directory,
        cleanupMainDispatcher = cleanupDispatcher,
        maxSize = maxSize,
        appCount = 1,
        valueCount = 2
    )

    /**
     * The MD5 hex gives a fixed 32-character lowercase name whatever the key's length or
     * characters.
     */
    private fun cacheKey(key: String) = key.encodeUtf8().md5().hex()

    override fun edit(key: String): DiskCache.Editor? =
        cache.edit(key = cacheKey(key))
            ?.let { editor -> CacheEditor(editor) }

    override fun get(key: String): DiskCache.Snapshot? =
        cache.get(cacheKey(key))
            ?.let { snapshot -> CacheSnapshot(snapshot) }

    private class CacheSnapshot(
        private val snapshot: LruStore.Snapshot
    ): DiskCache.Snapshot {
        override fun close() = snapshot.close()

        override fun edit(): DiskCache.Editor? =
            snapshot.edit()?.let { editor -> CacheEditor(editor) }

        override fun getMetadata(): Path = snapshot.file(0)

        override fun getData(): Path = snapshot.file(1)
    }

    private class CacheEditor(
        private val editor: LruStore.Editor
    ): DiskCache.Editor {
        override fun abort() = editor.abort()

        override fun snapshot(): DiskCache.Snapshot? =
            editor.snapshot()?.let { snapshot -> CacheSnapshot(snapshot) }

        override fun getMetadata(): Path = editor.file(0)

        override fun getData(): Path = editor.file(1)
    }

    companion object
}
