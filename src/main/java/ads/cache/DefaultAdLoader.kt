package ads.cache

import ad.adapter.AdAdapter
import ad.adapter.AdAdapterCallbackDispatcherParams
import ad.adapter.AdAdapterListener
import ad.selection.AdRequestContext
import adinfo.AdInfoRecord
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.pricing.AdCall
import android.app.Activity
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData
import java.lang.ref.WeakReference
import java.math.BigDecimal

/**
 * [AdEventListener] that drives the adapter load of an ad call:
 *
 *  - [onAdCached] cancels the adapter.
 *  - [onAdRemoved] reports a timeout failure if the ad has not loaded.
 *  - [onRevenueReported] builds the [AdRequestContext] through the bound [ContextProvider],
 *    then starts [AdAdapter.show] on the task executor and reports the request.
 *
 * [onAdShowRequested] records the current [Activity] and [ContextProvider]; without both, a
 * revenue report fails the call with an internal error.
 */
class DefaultAdLoader(
    private val taskExecutorService: TaskExecutor,
) : AdEventListener {

    /**
     * Builds the [AdRequestContext] for an ad call.
     */
    fun interface ContextProvider {
        fun createContext(adCall: AdCall, floorPrice: BigDecimal?): AdRequestContext
    }

    /**
     * Both fields are written by onAdShowRequested and read by onRevenueReported, possibly on
     * different threads.
     */
    @Volatile private var contextProvider: ContextProvider? = null
    @Volatile private var activityRef: WeakReference<Activity?> = WeakReference(null)

    /**
     * Forwards an adapter's load result for one ad call to [callback].
     */
    private class AdapterListener(
        private val adCallId: String,
        private val callback: AdLoadListener,
    ) : AdAdapterListener {

        // The first result for an adapter wins: the telemetry marks the ad loaded before it calls
        // onAdapterFinished, once, and any later error result for it is ignored.
        override fun onAdapterFinished(adAdapter: AdAdapter) {
            val adTelemetry = adAdapter.telemetry

            // Report the network and its pricing
            val adNetworkName: String? = adAdapter.adInfo.adNetworkName
            val adImpressionValue = adAdapter.adInfo.adImpressionValue
            val pricingType = adImpressionValue?.valuationMethod?.name
            val pricingValue = adAdapter.adInfo.adImpressionValue?.value?.toPlainString()
            val adAdapterParams = AdAdapterCallbackDispatcherParams(
                revenuePartner = adNetworkName,
                revenuePrecision = pricingType,
                revenue = pricingValue,
            )
            adTelemetry.trackAdLoaded(
                adapter = adAdapter,
                params = adAdapterParams,
            )

            // Build the impression info from the request context
            val adInfo = buildImpressionInfo(adAdapter)
            // This happens only if requestContext was never set; onRevenueReported sets it before
            // scheduling show(). The call then fails as an internal error instead of reporting
            // success.
            if (adInfo == null) {
                callback.onAdFailed(
                    adCallId = adCallId,
                    cause = FillResult2.Error(
                        adAdapterLoadError = AdLoadErrorReason.SDK_INTERNAL_ERROR,
                        message = "Missing request context for $adCallId"
                    ),
                    adapter = adAdapter
                )
                return
            }

            // Callback load success
            callback.onAdLoaded(adCallId, adInfo, adAdapter.adInfo.adImpressionValue?.value, adAdapter)
        }

        override fun onAdapterResult(
            adAdapter: AdAdapter,
            loadError: AdRequestError
        ) {
            // Skip if already loaded
            if (adAdapter.telemetry.isAdLoaded) return

            // Report the load failure
            adAdapter.telemetry.trackAdLoadFailed(adAdapter, loadError, null)

            // Callback load failure
            callback.onAdFailed(
                adCallId = adCallId,
                cause = mapLoadError(loadError),
                adapter = adAdapter,
            )
        }
        private fun buildImpressionInfo(adAdapter: AdAdapter): AdInfoRecord? {
            val requestContext = adAdapter.requestContext ?: return null
            // With no impression value, the bid is recorded as an empty string rather than
            // omitted.
            val bid = adAdapter.adInfo.adImpressionValue?.value?.toPlainString().orEmpty()
            return AdInfoRecord(
                adUnit = requestContext.adUnit,
                adProviderId = adAdapter.adapterName,
                millisSinceStored = 0,
                revenueValue = bid,
                selectionId = requestContext.selectionTimeout,
                data = AdInfoEventData(
                        adSelectorId = requestContext.contextId,
                        requestId = requestContext.requestId,
                        type = AdInfoEventData.EventType2.IMPRESSION_EVENT
                    )
            )
        }

        // NO_FILL and both timeout reasons map to detail-free causes. Every other reason keeps its
        // message, code and domain.
        private fun mapLoadError(error: AdRequestError): FillResult2 = when (error.adAdapterLoadError) {
            AdLoadErrorReason.NO_FILL -> FillResult2.NoFill
            AdLoadErrorReason.TIMEOUT, AdLoadErrorReason.SDK_TIMEOUT -> FillResult2.Timeout
            else -> FillResult2.Error(
                adAdapterLoadError = error.adAdapterLoadError,
                message = error.errorMessage,
                errorCode = error.errorCode,
                errorDomain = error.errorDomain,
            )
        }
    }

    /**
     * A cached ad no longer needs its adapter load, so the adapter is cancelled.
     */
    override fun onAdCached(adapter: AdAdapter) {
        adapter.cancel()
    }

    override fun onAdRemoved(adapter: AdAdapter) {
        // Emit a timeout error event if the ad was not loaded
        taskExecutorService.runOnBackgroundThread {
            failIfNotLoaded(adapter)
            }
    }

    override fun onRevenueReported(
        adapter: AdAdapter,
        adCall: AdCall,
        cacheBidPrice: BigDecimal?,
        callback: AdLoadListener,
        adapterLoadOptions: Map<String, Any?>?,
        reportedPrice: BigDecimal?,
    ) {
        // Each volatile field is read once into a local, so the check and the later use see the
        // same values. The activity is weakly held and may already be collected, which also fails
        // the call.
        val activity = activityRef.get()
        val provider = contextProvider
        if (activity == null || provider == null) {
            callback.onAdFailed(adCall.id, FillResult2.Error(
                adAdapterLoadError = AdLoadErrorReason.SDK_INTERNAL_ERROR,
                message = "Loader not bound (activity=${activity != null}, provider=${provider != null})")
                , adapter)
            return
        }
        val requestContext = provider.createContext(adCall, cacheBidPrice)
        // The context must be attached before the load is scheduled, because buildImpressionInfo
        // reads it when the adapter finishes.
        adapter.requestContext = requestContext
        // The adapter load and request telemetry run on the task executor, so this method returns
        // before show() starts.
        taskExecutorService.runOnBackgroundThread {
            completeLoad(adapter, adCall, callback, activity, requestContext, adapterLoadOptions, cacheBidPrice, reportedPrice)
        }
    }

    override fun onAdShowRequested(
        activity: Activity?,
        contextProvider: ContextProvider?,
    ) {
        // A weak reference keeps the loader from holding the Activity alive. Passing nulls unbinds
        // the loader, and later revenue reports then fail.
        this.activityRef = WeakReference(activity)
        this.contextProvider = contextProvider
    }

    // === Internal: Adapter Call Load ====================
    private fun completeLoad(
        adapter: AdAdapter,
        adCall: AdCall,
        callback: AdLoadListener,
        activity: Activity,
        requestContext: AdRequestContext,
        adapterLoadOptions: Map<String, Any?>?,
        cacheBidPrice: BigDecimal?,
        reportedPrice: BigDecimal?,
    ) {
        // Start the adapter's load
        adapter.show(
            listener = AdapterListener(adCall.id, callback),
            activity = activity,
            requestContext = requestContext,
        )
        // Report the request
        val adNetworkName: String? = requestContext.tailMediationPartner
        val adAdapterParams = AdAdapterCallbackDispatcherParams(
            revenuePartner = adNetworkName,
            score = requestContext.derivedScore,
            adjustedScoreFactor = requestContext.tailMediationAdjustmentFactor
        )
        adapter.telemetry.trackAdRequested(
            adapter,
            adAdapterParams,
            @Suppress("UNCHECKED_CAST") (adapterLoadOptions as Map<String, Any>?),
            cacheBidPrice,
            reportedPrice
        )
    }

    // === Internal: Telemetry ============================
    private fun failIfNotLoaded(adapter: AdAdapter) {
        val adTelemetry = adapter.telemetry
        // A timeout is recorded only for ads that never loaded.
        if (adTelemetry.isAdLoaded) return
        adTelemetry.trackAdLoadFailed(
            adapter,
            AdRequestError(
                adAdapterLoadError = AdLoadErrorReason.TIMEOUT,
                errorMessage = "Ad load timed out",
            ),
            null
        )
    }
}
