/*
 * Sends a bid's impression links through RtbFetcher, with a callback that only logs how each
 * request ends. Nothing is sent when the bid data is null or its impression link list is null or
 * empty. The callback looks up the request URL in the execution context under KEY_URL and logs
 * null if the context or the value is absent.
 */
package app.rtb.creative

import adformat.siriusLogger
import app.errors.SdkError
import app.rtb.notification.BidData
import app.rtb.notification.RtbFetcher
import com.elvelin.inventory.navidad.core.common.ExecutionContext
import com.elvelin.inventory.navidad.core.common.TaskCallback
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import okhttp3.Response

class ImpressionTracking(
    private val rtbFetcher: RtbFetcher,
    private val taskExecutorService: TaskExecutor,
) {

    fun trackImpression(rtbContext: BidData?) {
        if (rtbContext == null) {
            siriusLogger.debug("RtbContext does not exist.")
            return
        }

        val impressionLinks = rtbContext.impressionLinks
        // isNullOrEmpty covers both a missing list and an empty one, so sendImpressions is only
        // reached with at least one link.
        if (impressionLinks.isNullOrEmpty()) {
            siriusLogger.debug("Impression links do not exists.")
            return
        }

        // Outcomes are only logged; nothing is retried or reported back to the caller.
        val callback = object : TaskCallback<Response> {
            override fun onSuccess(result: Response, context: ExecutionContext?) {
                val url = context?.getValue(KEY_URL) as String?
                siriusLogger.debug("Impression call completed: successful=${result.isSuccessful}(${result.code}), url: $url")
            }

            override fun onFailure(t: Throwable?, context: ExecutionContext?, error: SdkError?) {
                val url = context?.getValue(KEY_URL) as String?
                siriusLogger.debug("Impression call failed with message: ${t?.message}, url: $url")
            }

            override fun onCancelled(context: ExecutionContext?) {
                val url = context?.getValue(KEY_URL) as String?
                siriusLogger.debug("Impression call timeout out, url: $url")
            }
        }

        // Hands over the whole bid data with the links, the logging callback and the executor
        // given at construction.
        rtbFetcher.sendImpressions(impressionLinks, rtbContext, callback, taskExecutorService)
    }

    companion object {
        /**
         * Key under which the callback reads the request URL from the execution context.
         */
        private const val KEY_URL = "key_url"
    }
}
