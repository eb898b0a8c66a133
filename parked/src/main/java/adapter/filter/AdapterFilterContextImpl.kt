package adapter.filter

import ad.adapter.IbaStatus

/**
 * Context of the adapter, that determines if the adapter is allowed
 */
class AdapterFilterContextImpl private constructor(
    /**
     * The count of the load requests for this adapter
     */
    override val loadCount: Int,

    /**
     * The max count.
     */
    override val maxCap: Int,

    /**
     * The provider network name of the adapter
     */
    override val providerNetwork: String,

    /**
     * Adapter's IBA status
     */
    override val adapterIbaStatus: IbaStatus,

    /**
     * Count of locally stored impressions
     */
    override val storageCount: Int,

    /**
     * The max count for the locally stored impressions
     */
    override val storageCap: Int,

    /**
     * Indicates if this integration is static.
     */
    override val isStaticIntegration: Boolean,

    /**
     * Indicated if the adapter is running IBA
     */
    override val isIbaAdapter: Boolean,

    /**
     * The adUnit that this adapter wants to load
     */
    override val adUnit: String
) : AdapterFilterContext {

    /**
     * Fluent builder: each setter returns this builder so calls can be chained. The outer
     * constructor is private, so only this builder creates instances.
     */
    internal class AdapterFilterContextImplBuilder {
        /**
         * Every field starts as null, meaning not set. Passing null to a setter clears a value
         * back to not set.
         */
        private var loadCount: Int? = null
        private var maxCap: Int? = null
        private var providerNetwork: String? = null
        private var adUnit: String? = null
        private var adapterIbaStatus: IbaStatus? = null
        private var storageCount: Int? = null
        private var storageCap: Int? = null
        private var isStaticIntegration: Boolean? = null
        private var isIbaAdapter: Boolean? = null

        fun setAdUnit(adUnit: String?): AdapterFilterContextImplBuilder = apply {
            this.adUnit = adUnit
        }

        fun setAdapterIbaStatus(adapterIbaStatus: IbaStatus?): AdapterFilterContextImplBuilder =
            apply {
                this.adapterIbaStatus = adapterIbaStatus
            }

        fun setIbaAdapter(ibaAdapter: Boolean?): AdapterFilterContextImplBuilder = apply {
            this.isIbaAdapter = ibaAdapter
        }

        fun setStaticIntegration(isStaticIntegration: Boolean?): AdapterFilterContextImplBuilder =
            apply {
                this.isStaticIntegration = isStaticIntegration
            }

        fun setLoadCount(loadCount: Int?): AdapterFilterContextImplBuilder = apply {
            this.loadCount = loadCount
        }

        fun setMaxCap(maxCap: Int?): AdapterFilterContextImplBuilder = apply {
            this.maxCap = maxCap
        }

        fun setProviderNetwork(providerNetwork: String?): AdapterFilterContextImplBuilder = apply {
            this.providerNetwork = providerNetwork
        }

        fun setStorageCap(storageCap: Int?): AdapterFilterContextImplBuilder = apply {
            this.storageCap = storageCap
        }

        fun setStorageCount(storageCount: Int?): AdapterFilterContextImplBuilder = apply {
            this.storageCount = storageCount
        }

        /**
         * Unset or null fields fall back to the same defaults as AdapterFilterContextBuilder: -1
         * for load count and max cap, empty strings, IBA_NOT_SET, storage count 0 against cap 1,
         * and false for both flags.
         */
        fun build() = AdapterFilterContextImpl(
            loadCount = loadCount ?: -1,
            maxCap = maxCap ?: -1,
            providerNetwork = providerNetwork ?: "",
            adapterIbaStatus = adapterIbaStatus ?: IbaStatus.IBA_NOT_SET,
            storageCount = storageCount ?: 0,
            storageCap = storageCap ?: 1,
            isStaticIntegration = isStaticIntegration ?: false,
            isIbaAdapter = isIbaAdapter ?: false,
            adUnit = adUnit ?: ""
        )
    }
}
