package app.ads

import ad.adapter.AdAdapter

/**
 * Holds attributes associated to an ad.
 */
class AdCallbackParams(
    val selectionId: Long? = null,
    val cacherId: String? = null
) {
    companion object {
        /**
         * Shared instance; every call to empty() returns this same object.
         */
        private val EMPTY = AdCallbackParams()

        /**
         * Builds an instance of [AdCallbackParams] from an instance of [AdAdapter].
         *
         * @param adAdapter an ad adapter instance
         * @return a new instance, or the empty instance when the adapter has no request context
         */
        fun from(adAdapter: AdAdapter?): AdCallbackParams {
            // A null adapter and an adapter without request context both yield the shared empty
            // instance.
            val requestContext = adAdapter?.requestContext
            return if (requestContext != null) {
                AdCallbackParams(requestContext.selectionTimeout, requestContext.creativeId)
            } else {
                empty()
            }
        }

        /**
         * Provides a singleton instance representing an empty callback parameter set.
         *
         * @return the singleton instance
         */
        fun empty() = EMPTY
    }

    /**
     * Value equality on both fields, so a new instance with two nulls equals the empty instance.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdCallbackParams) return false

        if (selectionId != other.selectionId) return false
        if (cacherId != other.cacherId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = selectionId?.hashCode() ?: 0
        // Null fields contribute 0; for example, both fields null give a hash of 0.
        result = 31 * result + (cacherId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AdCallbackParams(selectionId=$selectionId, cacherId=$cacherId)"
    }
}
