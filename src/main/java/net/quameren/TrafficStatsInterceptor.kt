/*
 * Tags this thread's network traffic with the current thread's hash code while the request runs,
 * and clears the tag afterwards even if the call throws.
 */
package net.quameren

import android.net.TrafficStats
import okhttp3.Interceptor
import okhttp3.Response

internal class TrafficStatsInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        TrafficStats.setThreadStatsTag(Thread.currentThread().hashCode())
        try {
            return chain.proceed(chain.request())
        } finally {
            TrafficStats.clearThreadStatsTag()
        }
    }
}
