package vast.cache

import ads.vast.log.Logger2
import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manages the lifecycle of a video cache.
 *
 * Each instance creates an independent folder inside the app's files directory. You may reuse the same id across instances
 * if you want them to share the same on-disk cache.
 */
@SuppressLint("UnsafeOptInUsageError")
class VastVideoCache(
    context: Context,
    private val cacheId: String = UUID.randomUUID().toString()
) {

    companion object
    // delegate will only be resolved once even they are multiple threads running
    private val appContext = context.applicationContext
    /**
     * Resolves to <files root>/a11VastRendererCache/<cacheId>.
     */
    @get:JvmName("lazyCacheDirectory")
    private val cacheDirectory by lazy { resolveCacheDirectory(appContext, cacheId) }

    private var cache: SimpleCache? = null

    // Preloads of this instance that are still writing to the cache.
    private val runningPreloads = AtomicInteger()

    /**
     * Preloads the first 2 MB of the given [uri] into the cache and returns a [MediaSource] that streams from the cache.
     */
    suspend fun preloadMediaSourcePrefix(uri: Uri): Result<MediaSource> = withContext(Dispatchers.IO) {
        // Any failure, such as a network or disk error, is returned inside the Result instead of
        // being thrown.
        runningPreloads.incrementAndGet()
        val result = runCatching {
            val cache = getOrCreateCache()
            val realTime = System.currentTimeMillis()
            // Only bytes 0 to 2 MiB (2 * 1024 * 1024 = 2,097,152) are fetched now.
            val dataSpec = DataSpec.Builder().setUri(uri)
                .setPosition(0L)
                .setLength(2L * 1024 * 1024)
                .build()

            val upstreamDataSourceFactory = DefaultHttpDataSource.Factory()
            val upstreamFactory = DefaultDataSource.Factory(appContext, upstreamDataSourceFactory).createDataSource()
            val cacheDataSource = CacheDataSource(cache, upstreamFactory)

            // Blocks until the prefix has been written into the cache. The null arguments mean no
            // temporary buffer and no progress listener.
            CacheWriter(cacheDataSource, dataSpec, null, null).cache()
            log("onVideoPreload - prefix caching finished = ${System.currentTimeMillis() - realTime}")

            // The returned source reads through the same SimpleCache, so the cached prefix comes
            // from disk and later bytes come from the network.
            buildMediaSource(uri, appContext, cache)
        }

        // On failure the cache is released and its folder deleted, so the next call starts with a
        // fresh, empty cache; not while another preload is still writing to it.
        if (runningPreloads.decrementAndGet() == 0 && result.exceptionOrNull() != null) {
            release()
        }
        result
    }

    /**
     * Releases the underlying cache instance and removes the cached files from disk.
     */
    @Synchronized
    fun release() {
        // Releases the cache before its folder is deleted.
        cache?.release()
        cache = null
        deleteCacheDirectory(getCacheDirectory())
        log("Released cache id=$cacheId")
    }

    private fun buildMediaSource(uri: Uri, context: Context, cache: SimpleCache): ProgressiveMediaSource {
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory()))
        val mediaSourceFactory = ProgressiveMediaSource.Factory(cacheDataSourceFactory)
        return mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri))
    }

    private fun resolveCacheDirectory(context: Context, id: String): File {
        // Falls back to internal filesDir when getExternalFilesDir returns null, as it does when
        // external storage is unavailable.
        val rootDir = context.getExternalFilesDir(null) ?: context.filesDir
        val vastCacheRoot = File(
            rootDir,
            "a11VastRendererCache"
        )
        return File(vastCacheRoot, id)
    }

    @Synchronized
    private fun getOrCreateCache(): SimpleCache {
        // Reuses this instance's SimpleCache rather than opening a second one on the same folder.
        cache?.let { return it }

        val cacheDir = getCacheDirectory().apply { mkdirs() }
        // Least-recently-used eviction keeps the folder under 20 MiB (20,971,520 bytes), which is
        // about ten 2 MiB prefixes.
        return LeastRecentlyUsedCacheEvictor(20L * 1024 * 1024).let { evictor ->
            StandaloneDatabaseProvider(appContext).let { dbProvider ->
                SimpleCache(cacheDir, evictor, dbProvider).also {
                    cache = it
                }
            }
        }
    }

    private fun getCacheDirectory(): File = cacheDirectory

    private fun deleteCacheDirectory(folder: File?) {
        // A null or missing folder is a no-op, so calling release twice is harmless.
        val targetFolder = folder?.takeIf { it.exists() } ?: return
        targetFolder.deleteRecursively()
    }

    private fun log(message: String) {
        Logger2.debug(Logger2.LogTag.VAST, "[VastVideoCache] $message")
    }
}
