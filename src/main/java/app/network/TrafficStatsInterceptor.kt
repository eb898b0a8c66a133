package app.network

import android.net.TrafficStats
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor to set the thread stats tag for tagging threads
 * with their hashcode.
 *
 */
class TrafficStatsInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        TrafficStats.setThreadStatsTag(Thread.currentThread().hashCode())
        // The finally block clears the tag even when proceed throws, so later traffic on this
        // thread is not counted under it.
        try {
            return chain.proceed(chain.request())
        } finally {
            TrafficStats.clearThreadStatsTag()
        }
    }
}
