/*
 * Loads a bidding adapter through AbstractAdLoader's blocking load, feeding its request with bid
 * contexts gathered from two storages. collectAllRtbAds joins the winning bids that earlier loads
 * of the same partner left in preHbLoaderAdStorage and in hbLoaderAdStorage. A successful load is
 * stored in hbLoaderAdStorage rather than adStorage, so later loads of this partner find its
 * winning bid there, and its pixel parameters go to telemetry.
 */
package ads.selection2

import android.app.Activity
import ad.adapter.AdAdapter
import ad.selection.AdRequestContext
import ads.mediation.AdUnit2
import ads.runtime.ErrorReporter
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import adformat.siriusLogger
import app.ads.storage.AdStorageController
import app.ads.storage.AdUnitResult
import app.rtb.RtbBiddingSource
import app.rtb.notification.BidData
import com.elvelin.inventory.navidad.core.common.TaskExecutor

class HbLoaderAdLoader(
    adAdapter: AdAdapter,
    adUnit: AdUnit2,
    adStorage: AdStorageController,
    private val hbLoaderAdStorage: AdStorageController,
    private val preHbLoaderAdStorage: AdStorageController?,
    taskExecutorService: TaskExecutor
) :
    AbstractAdLoader(adAdapter, adUnit, adStorage, taskExecutorService) {
    override val type: AdSelectorProcessor.ProcessorType
        get() = AdSelectorProcessor.ProcessorType.HB_LOADER

    /**
     * Gives null when the storage or its result list is null. Otherwise it gives a list, possibly
     * empty, of the winning bids of stored RtbBiddingSource adapters with the same partnerName as
     * adAdapter; stored adapters with no winning bid are skipped.
     */
    private fun collectRtbAds(
        adAdapter: AdAdapter,
        adStorageController: AdStorageController?
    ): List<BidData?>? {
        var rtbContexts: MutableList<BidData?>? = null
        if (null != adStorageController) {
            val adResultList: List<AdUnitResult>? = adStorageController.retrieveAdResults2(null)
            if (null != adResultList) {
                rtbContexts = ArrayList<BidData?>()
                for (result in adResultList) {
                    val responseAdapter = result.adAdapter
                    if (adAdapter.partnerName == responseAdapter.partnerName && responseAdapter is RtbBiddingSource) {
                        val rtbContext = responseAdapter.winningContext
                        if (rtbContext != null) {
                            rtbContexts.add(rtbContext)
                        }
                    }
                }
            }
        }
        return rtbContexts
    }

    private fun collectAllRtbAds(): List<BidData?>? {
        val rtbContextFromPreHbLoader = collectRtbAds(adAdapter, preHbLoaderAdStorage)
        val rtbContextsFromHbAdResultMap = collectRtbAds(adAdapter, hbLoaderAdStorage)

        // Null stays distinct from empty: pre [a] with hb [b] gives [a, b], pre [a] with hb null
        // gives [a], and pre null with hb null gives null.
        var allContexts: List<BidData?>? = rtbContextFromPreHbLoader
        if (rtbContextFromPreHbLoader != null && rtbContextsFromHbAdResultMap != null) {
            allContexts = rtbContextFromPreHbLoader + rtbContextsFromHbAdResultMap
        } else if (rtbContextFromPreHbLoader == null) {
            allContexts = rtbContextsFromHbAdResultMap
        }

        return allContexts
    }

    private fun getBidExtras(adAdapter: AdAdapter): Map<String, String>? {
        // Returns the winning bid's pixel parameters, or null when the adapter does not bid or has
        // no winning bid.
        if (adAdapter is RtbBiddingSource) {
            val rtbContext: BidData? = adAdapter.winningContext
            if (null != rtbContext) {
                val extras: Map<String, String> = rtbContext.pixelParams
                val revPartner = extras["revenuePartner"]
                // A missing revenuePartner entry is recorded as the text null.
                ErrorReporter.addMetadata(
                    "lastLoadedAdBidderFor",
                    revPartner ?: "null",
                    adUnit.adType
                )
                return extras
            }
        }
        return null
    }

    override fun postProcess() {
        siriusLogger.debug("Post process - " + state + " for " + adAdapter.adapterName)
        when (state) {
            AdSelectorProcessor.LoadState.FAILED, AdSelectorProcessor.LoadState.TIMEOUT -> {
                adAdapter.telemetry.onAdapterLoadFailed(adAdapter, loadError)
                adAdapter.cancel()
            }

            AdSelectorProcessor.LoadState.LOADED -> {
                // Stored where collectRtbAds reads, so this bid becomes input to the next load of
                // the same partner.
                hbLoaderAdStorage.createAndAddAdResult2(adAdapter)
                adAdapter.telemetry.onAdapterEvent(adAdapter, getBidExtras(adAdapter))
            }

            // ACTIVE remains only after an interrupted wait; it is cancelled like STOPPED, with no
            // failure telemetry.
            AdSelectorProcessor.LoadState.STOPPED, AdSelectorProcessor.LoadState.ACTIVE -> adAdapter.cancel()

            null -> {}
        }
    }

    override fun prepareRequest(
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext?,
        activity: Activity,
        requestIndex: Int,
        rtbImpressionExtension: Map<String, Any>?,
        preCachedProcessor: AdSelectorProcessor?,
        floorPrice: Double?,
        scoreAdjustmentFactor: Double?
    ): AdSelectorProcessor.LoadState {
        // Unlike CommonAdLoader, this request carries the collected bid contexts, the bidder
        // tokens (the impression extension the loader's bid request reads) and the floor price.
        val adRequestContext = AdRequestContext(
            selectionContext = selectionContext, requestIndex = requestIndex,
            adUnit = adUnit, rtbContexts = collectAllRtbAds()?.filterNotNull(), blockFloorPrice = floorPrice
        )
        adRequestContext.publisherData = rtbImpressionExtension
        // The count comes from hbLoaderAdStorage, the storage this loader writes to.
        adAdapter.setLoadState(hbLoaderAdStorage.countForAdapter(adAdapter))
        val adapterFilter =
            adAdapter.createRequestLoaderResult(adRequestContext)
        // A non-null filter result means the adapter sits out this request; STOPPED makes loadAd
        // skip performLoad.
        if (adapterFilter != null) {
            adAdapter.telemetry.onAdapterStarted(adAdapter, adapterFilter)
            siriusLogger.debug(adAdapter.adapterName + " is filtered")
            //return STOPPED so that failure metrics don't reported
            return AdSelectorProcessor.LoadState.STOPPED
        }

        // requestIndex is zero-based, so index 0 records 1 provider requested.
        ErrorReporter.addMetadata(
            "numberOfAdProvidersRequestedFor",
            requestIndex + 1,
            selectionContext.adType
        )
        ErrorReporter.addMetadata(
            "lastRequestedAdProviderFor",
            adAdapter.partnerName,
            selectionContext.adType
        )
        return AdSelectorProcessor.LoadState.ACTIVE
    }


    override fun performLoad(activity: Activity): AdSelectorProcessor.LoadState {
        // Called only after prepareRequest returned ACTIVE, just before the base class starts the
        // adapter.
        adAdapter.telemetry.onAdapterDestroyed(adAdapter)
        return super.performLoad(activity)
    }
}
