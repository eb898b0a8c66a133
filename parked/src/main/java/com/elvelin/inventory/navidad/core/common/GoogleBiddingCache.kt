/*
 * Keeps one request id per ad format in a process-wide map. Putting or removing an id returns the
 * id it displaced and logs the change at debug level. The timestamp, readiness, overrides and bid
 * config can only be changed inside this object.
 */
package com.elvelin.inventory.navidad.core.common

import ads.AdFormat
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP
import bidding.BidConfig
import logging.logger

/**
 * Caches the Google bidding requestId per ad format.
 */
@RestrictTo(LIBRARY_GROUP)
internal object GoogleBiddingCache {
    private val requestIds = mutableMapOf<AdFormat, String>()

    var lastTimestamp: Long = -1
        private set

    var isReady = false
        private set

    var cachedOverrides: Map<AdFormat, String>? = null
        private set

    var bidConfig: BidConfig = BidConfig()
        private set

    var isEnabled = false

    @JvmStatic
    fun putRequestId(type: AdFormat, requestId: String): String? {
        // MutableMap.put returns the id previously stored for this format, or null if there was
        // none.
        val oldId = requestIds.put(type, requestId)
        logger.debug("GoogleBidding caching requestId: $requestId for $type")
        return oldId
    }

    @JvmStatic
    fun removeRequestId(type: AdFormat): String? {
        // This is null when nothing was cached for the format, and the log line then prints null.
        val removeId = requestIds.remove(type)
        logger.debug("GoogleBidding removing requestId: $removeId for $type")
        return removeId
    }
}
