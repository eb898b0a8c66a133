package ads.events

import ad.adapter.AdAdapter
import ad.adapter.AdAdapterCallbackDispatcherParams
import ad.adapter.AdAdapterListener
import ad.adapter.BaseAdAdapter
import ads.errors.AdRequestError
import ads.errors.AdShowError
import adapter.filters.AdapterFilter
import app.errors.SdkError
import java.math.BigDecimal

/**
 * Callback surface for ad and adapter lifecycle. Ad-level events take BaseAdAdapter, adapter-level
 * events take AdAdapter. Defaults declared here on track methods apply to every implementation,
 * and overrides may not redeclare them.
 */
interface AdEventListener {

    /**
     * Invoked when load of an ad has succeeded.
     */
    fun onAdLoaded(adAdapter: BaseAdAdapter)


    /**
     * Invoked when the currently loaded ad fails to display.
     */
    fun onAdDisplayFailed(adAdapter: BaseAdAdapter, error: AdRequestError?)

    /**
     * Invoked when an ad has been displayed.
     *
     * @param adAdapter Defines the displayed ad
     */
    fun onAdDisplayed(adAdapter: BaseAdAdapter)

    /**
     * Invoked when an ad request was sent.
     *
     * @param adAdapter Defines the requested ad
     */
    fun onAdRequestSent(
        adAdapter: BaseAdAdapter,
        sequence: Int?
    )

    /**
     * Called when an error has occurred.
     *
     * @param error Reason for failure
     */
    fun onAdError(error: AdAdapterListener?)

    /**
     * Invoked when ad is hidden by adapter.
     *
     * @param adAdapter Defines the hidden ad
     */
    fun onAdHidden(adAdapter: BaseAdAdapter)

    /**
     * Invoked when all ads have finished.
     */
    fun onAllAdsFinished()

    /**
     * Invoked when ad failed to show.
     *
     * @param error Error raised while showing the ad
     */
    fun onAdShowFailed(
        adAdapter: BaseAdAdapter,
        error: AdShowError?,
        sdkError: SdkError?
    )

    /**
     * Takes ad.adapter.AdEventListener, a different type that shares this interface's simple name;
     * null is allowed.
     */
    fun onAdInfoUpdated(adEventListener: ad.adapter.AdEventListener?)


    /**
     * Read-only property that every implementation must provide.
     */
    val isAdLoaded: Boolean

    /**
     * Invoked when ad is clicked.
     *
     * @param adAdapter Defines the ad
     */
    fun onAdClicked(adAdapter: BaseAdAdapter)

    /**
     * Invoked when an adapter is initialized.
     *
     * @param adapter   Defines [AdAdapter]
     */
    fun onAdapterInitialized(
        adapter: AdAdapter,
        adapterFilter: AdapterFilter,
    )

    /**
     * data may be null; unlike the ad callbacks, this takes an AdAdapter.
     */
    fun onAdapterEvent(
        adapter: AdAdapter,
        data: Map<String, String>?
    )

    /**
     * Invoked when an adapter is started.
     *
     * @param adapter   Defines [AdAdapter]
     */
    fun onAdapterStarted(adapter: AdAdapter, adapterFilter: AdapterFilter)

    /**
     * Invoked when ad has failed to load.
     *
     * @param error Error thrown during ad load
     */
    fun onAdLoadFailed(adAdapter: BaseAdAdapter, error: AdRequestError)

    /**
     * Tracks that a request for an ad has been sent.
     *
     * @param adapter Defines the ad for which request was sent.
     * @param data Additional data for the request
     */
    fun trackAdRequested(
        adapter: AdAdapter,
        params: AdAdapterCallbackDispatcherParams?,
        data: Map<String, Any>? = null,
        bidValue: BigDecimal? = null,
        floorValue: BigDecimal? = null
    )

    /**
     * Tracks a failed ad load.
     */
    fun trackAdLoadFailed(
        adapter: AdAdapter,
        error: AdRequestError?,
        params: AdAdapterCallbackDispatcherParams?
    )

    /**
     * Tracks a loaded ad. Unlike trackAdLoadFailed, this carries no error object.
     */
    fun trackAdLoaded(
        adapter: AdAdapter,
        params: AdAdapterCallbackDispatcherParams?
    )

    /**
     * Invoked when user earns a reward for ad.
     *
     * @param adAdapter Defines the reward ad
     */
    fun onAdRewarded(adAdapter: BaseAdAdapter)

    /**
     * Takes the same argument as onAdCollapsed.
     */
    fun onAdExpanded(adAdapter: BaseAdAdapter)

    fun onAdCollapsed(adAdapter: BaseAdAdapter)

    /**
     * Called when an adapter failed to load.
     *
     * @param error Reason for failure
     */
    fun onAdapterLoadFailed(adapter: AdAdapter, error: AdRequestError?)

    /**
     * Called when an ad was impressed.
     *
     * @param adAdapter Defines the ad [BaseAdAdapter]
     */
    fun onAdImpressed(adAdapter: BaseAdAdapter)

    /**
     * Called when an adapter was destroyed.
     *
     * @param adapter Defines the ad [AdAdapter]
     */
    fun onAdapterDestroyed(adapter: AdAdapter)

    /**
     * The only callback here that takes no adapter or error.
     */
    fun onAdReset()
}
