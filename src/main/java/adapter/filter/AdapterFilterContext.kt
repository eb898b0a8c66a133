package adapter.filter

import ad.adapter.IbaStatus

/**
 * Context of the adapter, that determines if the adapter is allowed
 */
interface AdapterFilterContext {
    /**
     * The count of the load requests for this adapter
     */
    val loadCount: Int

    /**
     * The max count.
     */
    val maxCap: Int

    /**
     * The provider network name of the adapter
     */
    val providerNetwork: String

    /**
     * Adapter's IBA status
     */
    val adapterIbaStatus: IbaStatus

    /**
     * Count of locally stored impressions for this adUnit
     */
    val storageCount: Int

    /**
     * The max count for the locally stored impressions for this adUnit
     */
    val storageCap: Int

    /**
     * Indicates if this integration is static.
     */
    val isStaticIntegration: Boolean


    /**
     * Indicated if the adapter is running IBA
     */
    val isIbaAdapter: Boolean

    /**
     * The adUnit that this adapter wants to load
     */
    val adUnit: String
}
