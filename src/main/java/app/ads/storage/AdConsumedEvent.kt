package app.ads.storage

/**
 * Ad of the given provider was consumed
 */
data class AdConsumedEvent(val adProviderId: String) {
    /**
     * Compact form that keeps the provider id visible in logs.
     */
    override fun toString() = "Consumed(adProviderId=$adProviderId)"
}
