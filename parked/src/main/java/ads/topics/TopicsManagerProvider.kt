/*
 * Puts the suspending Topics API behind an abstract provider that returns a future. getInstance
 * obtains a TopicsManager for the context and, when one exists, wraps it in the private
 * implementation. That implementation runs getTopics in a coroutine on the default dispatcher and
 * turns the Deferred into a ListenableFuture.
 */
package ads.topics

import android.content.Context
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse
import androidx.privacysandbox.ads.adservices.topics.TopicsManager
import com.google.common.util.concurrent.ListenableFuture
import futures.asListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

abstract class TopicsManagerProvider {
    abstract fun getTopicsAsync(
        request: GetTopicsRequest
    ): ListenableFuture<GetTopicsResponse>

    private class TopicsManagerImpl(
        private val topicsManager: TopicsManager
    ) : TopicsManagerProvider() {
        override fun getTopicsAsync(
            request: GetTopicsRequest
        ): ListenableFuture<GetTopicsResponse> {
            val coroutineScope = CoroutineScope(Dispatchers.Default)
            return coroutineScope.async {
                topicsManager.getTopics(request)
            }.asListenableFuture()
        }
    }

    companion object {
        // Returns null when no topics manager is available on this device.
        @JvmStatic
        fun getInstance(context: Context): TopicsManagerProvider? {
            val manager = TopicsManager.obtain(context)
            // A null manager short-circuits to null, so callers must check for null before
            // requesting topics.
            return manager?.let { TopicsManagerImpl(it) }
        }
    }
}
