/*
 * Sends MISS or LOAD notifications for bids by turning each bid's click link templates into URLs
 * and fetching them through Http. invokeNotification first writes any given renderer id, selector
 * id and clearing price into each BidData. It then calls buildUrls, which reads those same fields,
 * so the overrides must come first. The result of each fetch is only logged.
 */
package app.rtb.notification

import adformat.siriusLogger
import android.net.Uri
import ads.vast.net.Http

open class NotificationSender {
    /**
     * Returns Unit after handling a non-empty list and null for an empty one, so callers can tell
     * whether anything was attempted. The overrides change the passed BidData objects and stay on
     * them after the call.
     */
    open fun invokeNotification(
        notificationReason: NotificationReason,
        rtbContexts: List<BidData>,
        selectorId: String? = null,
        clearingPrice: Double? = null,
        rendererId: String? = null,
    ): Unit? {
        if (rtbContexts.isNotEmpty()) {
            rtbContexts.forEach { rtbContext ->
                if (rendererId != null) rtbContext.rtbRequestId = rendererId
                if (selectorId != null) rtbContext.impressionId = selectorId
                if (clearingPrice != null) rtbContext.priceValue = clearingPrice

                // A null result (missing click links or line item id) and an empty list both fall
                // through to the error log below.
                buildUrls(
                    notificationReason = notificationReason,
                    rtbContext = rtbContext
                )?.takeIf { it.isNotEmpty() }?.let { urls ->
                    urls.forEach { url ->
                        siriusLogger.debug("Notification call: $url")
                        Http.fetchUrlWithCallbacks(
                            url,
                            rtbContext.bidCurrency,
                            { siriusLogger.debug("Notification call success: $it") },
                            { siriusLogger.error("Notification call failed: $it") },
                        )
                    }
                } ?: run {
                    siriusLogger.error("Notification url is null")
                }
            }
            return Unit
        }
        return null
    }

    private fun buildUrls(
        notificationReason: NotificationReason,
        rtbContext: BidData?
    ): List<String>? {
        val clickLinks = rtbContext?.clickLinks
        val lineItemId = rtbContext?.lineItemId

        return if (rtbContext == null || clickLinks == null || lineItemId == null) {
            null
        } else {
            val urls = mutableListOf<String>()
            clickLinks.forEach { templateUrl ->
                val uri = Uri.parse(templateUrl)
                val builder = uri.buildUpon()

                // Example: a template with no query, LOAD, line item 7 and request id r1 gives the
                // query c=LOAD&cI=7&rI=r1. Query parameters already on the template are kept,
                // because buildUpon starts from the parsed URI.
                builder.appendQueryParameter("c", notificationReason.name)
                builder.appendQueryParameter("cI", lineItemId)
                rtbContext.adDomain?.let { adDomain ->
                    if (adDomain.isNullOrEmpty().not()) builder.appendQueryParameter("aD", adDomain)
                }

                when (notificationReason) {
                    NotificationReason.LOAD -> {
                        builder.appendQueryParameter("rI", rtbContext.rtbRequestId)
                    }

                    NotificationReason.MISS -> {
                        builder.appendQueryParameter("sI", rtbContext.impressionId)
                        // The price is written with Kotlin's default Double formatting, so a
                        // clearing price of 2 is sent as eCP=2.0.
                        rtbContext.priceValue?.let { priceValue ->
                            // Only positive prices are reported
                            if (priceValue > 0) builder.appendQueryParameter("eCP", "$priceValue")
                        }
                    }
                }
                urls.add(builder.build().toString())
            }
            urls
        }
    }

    companion object
}
