package com.elvelin.inventory.navidad.core.common

import adformat.getSiriusLogger
import ads.mediation.AdType
import app.rtb.notification.RtbRequestMerger

object GoogleBiddingRequestCache {
    private val requestIds = mutableMapOf<AdType, String>()

    var pendingBids: MutableMap<AdType, String>? = null
        private set

    var cache = RtbRequestMerger()
        private set

    var lastFetchTime: Long = -1L
        private set

    var isReady: Boolean = false
        private set

    var isTestAds: Boolean = false

    /**
     * Guarda el requestId para un tipo de anuncio y devuelve el anterior.
     */
    @JvmStatic
    fun cacheRequestId(type: AdType, requestId: String): String? {
        // Holds one id per AdType; a new id replaces the old one, which is returned, or null if
        // none.
        val previous = requestIds.put(type, requestId)
        getSiriusLogger().debug("GoogleBidding caching requestId: $requestId for $type")
        return previous
    }

    /**
     * Recupera y elimina el requestId para un tipo de anuncio.
     */
    @JvmStatic
    fun removeRequestId(type: AdType): String? {
        // Returns null when nothing is cached for the type, including on a second call.
        val removed = requestIds.remove(type)
        getSiriusLogger().debug("GoogleBidding removing requestId: $removed for $type")
        return removed
    }
}
