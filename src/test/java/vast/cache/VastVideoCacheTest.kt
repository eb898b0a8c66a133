/*
 * Checks, under Robolectric, that VastVideoCache fetches the start of a video over HTTPS from a
 * local test server into its cache folder, and that releasing the cache, or a failed preload,
 * deletes that folder. Each test gets a fresh server and cache. The JVM-wide default socket
 * factory is swapped in while the class is built and put back in tearDown.
 */
package vast.cache

import android.net.Uri
import java.io.File
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class VastVideoCacheTest {

    private val server = StandInServer.start()
    private val context = RuntimeEnvironment.getApplication()
    private val folder = File(context.getExternalFilesDir(null) ?: context.filesDir, "a11VastRendererCache/test-cache")
    private val cache = VastVideoCache(context, "test-cache")
    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this captures the
     * JVM default before the init block below replaces it.
     */
    private val defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    init {
        // media3 fetches through HttpURLConnection: trust the stand-in's certificate for this test
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext().socketFactory)
    }

    @After
    fun tearDown() {
        // The default factory is static and JVM-wide, so restoring it keeps the server's trust
        // from leaking into later test classes.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory)
        server.close()
    }

    @Test
    fun videoPrefixIsCachedFromTheServerAndReleaseRemovesIt() {
        val result = runBlocking { cache.preloadMediaSourcePrefix(Uri.parse(server.url("/vast/video.mp4"))) }

        assertTrue(result.isSuccess)
        // Cached media spans are files ending in .exo, so one such file means bytes from the
        // server reached the disk.
        assertTrue(folder.walk().any { it.isFile && it.name.endsWith(".exo") })
        cache.release()
        assertFalse(folder.exists())
    }

    @Test
    fun failedPreloadReleasesTheCache() {
        // The server has no such path, so the request fails.
        val result = runBlocking { cache.preloadMediaSourcePrefix(Uri.parse(server.url("/vast/missing.mp4"))) }

        assertTrue(result.isFailure)
        assertFalse(folder.exists())
    }
}
