/*
 * Shared base for ad adapters that reads fixed settings from a CreationContext, checks adapter
 * filters when a load is requested, forwards lifecycle reports to the injected dispatcher exposed
 * as telemetry, and schedules subclass cleanup. createRequestLoaderResult or createLoaderResult
 * store the request context or ad unit and return the first filter that rejects the adapter. show
 * resets dispatcher state, stores the new context, re-arms cleanup and calls onPrepareAd;
 * subclasses then report outcomes through the invoke methods, most of which post to the main
 * thread. Failures and cleanup-requesting dismissals end in cancel, which schedules cleanupAdapter
 * at most once per show, under a lazily created reentrant lock.
 */
package ad.adapter

import android.app.Activity
import ads.mediation.AdUnit2
import adapter.filters.AdapterFilter
import app.ads.storage.AdResultState
import app.ads2.AppService
import app.errors.SdkError
import app.logging.inventoryLogger
import timber.log.Timber
import ad.selection.AdRequestContext
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.events.AdEventListener as AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.common.AdapterFilterType
import com.elvelin.inventory.navidad.core.common.CallbackVerification
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.sirius.api.AdImpressionValue
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.ValuationMethod
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Superclass for [AdAdapter] implementations.
 *
 * @param creationContext Adapter creation context
 * @param appServices App services
 * @param adAdapterCallbackDispatcher Callback dispatcher
 */
abstract class BaseAdAdapter(
    private val creationContext: CreationContext,
    val appServices: AppService,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher
) : AdAdapter {

    companion object {
        /**
         * Lookup order for findPlacementId: when several keys are present, the earlier one in this
         * list wins.
         */
        private val PLACEMENT_KEYS = listOf(
            "placement",
            "placementId",
            "zoneId",
            "instanceId",
            "slotId",
            "apsSlotUuid",
            "location",
            "id",
        )

        /**
         * @return The first non-blank value found under one of the known placement keys, or `null`
         */
        fun findPlacementId(placements: Map<String, String>): String? {
            // Scans keys in list order and returns the first non-blank value; e.g. a map with
            // "placementId" to " " and "id" to "7" skips the blank placementId and returns "7". An
            // empty map, or one holding only blank or unlisted keys, gives null.
            PLACEMENT_KEYS.forEach { key ->
                placements[key]?.takeIf { !it.isBlank() }?.let { return it }
            }

            return null
        }
    }

    private var floorPrice: Double? = null

    override val dataCollector: CreationContext
        get() = creationContext

    private var bidPrice: Double? = null

    /**
     * Ad request context of the current load
     */
    override var requestContext: AdRequestContext? = null

    /**
     * Private, so only setLoadState writes it, and priority reads it back.
     */
    private var loadState: Int = 0

    /**
     * Exposes the priority of the adapter
     */
    open val priority: Int
        get() = loadState

    /**
     * Set once the adapter cleanup has been scheduled
     */
    private var cleanedUp = false
    private var adUnit: AdUnit2? = null

    var showing = false

    /**
     * Starts at the configured score; setScore replaces it, null included, and score returns
     * whatever it holds now.
     */
    private var adapterScore: Double? = dataCollector.common.score

    override val adapterName: String = dataCollector.common.adProviderId
    private val adapterId: String = dataCollector.common.adNetworkName
    /**
     * Drawn once per instance from the shared SessionIdGenerator, whose compare-and-set loop lets
     * adapters on different threads take ids without a lock.
     */
    val sessionId: Long = SessionIdGenerator.getInstance().nextId()

    private val timeoutMs: Long = dataCollector.common.timeoutMillis
    override val loadTimestamp: Long
        get() = timeoutMs

    /**
     * False whenever requestContext is null, so an adapter with no request context takes the
     * non-RTB branches of invokeAdLoadFailed and invokeAdLoaded.
     */
    private fun isRtbAd(): Boolean {
        return requestContext?.isUseSplitCallbackDispatcher == true
    }

    override val isLoaded = false

    override val rewardedRequests: List<AdResultState>
        get() = expiredStates

    override val bids: List<AdResultState>
        get() = readyStates

    /**
     * A fresh empty map on each access; the base class supplies no extras of its own.
     */
    override val extras: Map<String, String>
        get() = hashMapOf()

    override val localExtras: Map<String, Any>
        get() = mapOf()

    override fun setLoadState(i: Int) {
        loadState = i
    }

    private val readyStates: List<AdResultState> = listOf(
        AdResultState.READY, AdResultState.DISPLAYED
    )

    private val expiredStates: List<AdResultState> = listOf(
        AdResultState.EXPIRED
    )

    /**
     * Created on first use; being reentrant, it lets cancel take it again from code already
     * holding it, as in invokeAdLoadFailed when the executor runs the posted block at once.
     */
    private val lock: Lock by lazy { createLock() }
    private fun createLock() = ReentrantLock()

    override fun onActivityResumed(activity: Activity) {}

    fun setAdEventListener(listener: AdEventListener?): Unit =
        telemetry.onAdInfoUpdated(listener)

    /**
     * Stores the context before filtering, so isRtbAd and adInfo see it from then on; adUnit is
     * left as it was.
     */
    override fun createRequestLoaderResult(requestContext: AdRequestContext): AdapterFilter? {
        this.requestContext = requestContext

        val filters = dataCollector.common.adapterFilters
        return findMatchingFilter(filters)
    }

    /**
     * Sets adUnit before filtering so that a filterConfig first built during this call captures
     * it.
     */
    override fun createLoaderResult(adUnit: AdUnit2): AdapterFilter? {
        this.adUnit = adUnit
        return findMatchingFilter(dataCollector.common.adapterFilters)
    }

    /**
     * Returns the first filter whose shouldFilter accepts adapterInfo, logging its id and reason;
     * later filters are not checked. A TEST_SDK_FILTER reached before that point sets
     * testVerifySdk even when it does not match itself. No match returns null.
     */
    private fun findMatchingFilter(filters: List<AdapterFilter>): AdapterFilter? {
        val filterContext = adapterInfo

        for (filter in filters) {
            if (filter.filter == AdapterFilterType.TEST_SDK_FILTER) {
                filterConfig.testVerifySdk = true
            }
            if (filter.shouldFilter(filterContext)) {
                val filterId = filter.filter.filterId
                val reason = filter.reason

                logDebug("Adapter ${dataCollector.common.adProviderId} is being filtered by $filterId because $reason")

                return filter
            }
        }

        return null
    }

    /**
     * Built once, on first access, with the adUnit present at that moment; a later
     * createLoaderResult does not rebuild it.
     */
    val filterConfig: CallbackVerification by lazy { createFilterConfig() }
    private fun createFilterConfig(): CallbackVerification = CallbackVerification(
        adNetworkName = dataCollector.common.adNetworkName,
        adUnit = adUnit,
    )

    val mainThreadDispatcher: TaskExecutor = appServices.taskExecutorService

    /**
     * These methods post their callbacks through [mainThreadDispatcher].
     */
    fun invokeAdShown() {
        logDebug("invokeAdShown")

        mainThreadDispatcher.runOnMainThread {

            this.telemetry.onAdRequestSent(this, null)

        }
    }

    fun invokeAdShownCallback() {
        logDebug("invokeAdShownCallback")

        mainThreadDispatcher.runOnMainThread {
            this.telemetry.onAdHidden(this)
        }
    }

    fun invokeAdClicked() {
        logDebug("invokeAdClicked")

        mainThreadDispatcher.runOnMainThread {
            this.telemetry.onAdLoaded(this)
        }
    }

    /**
     * Posts the dismissal report; with shouldCleanup true the posted block also calls cancel,
     * after the report.
     */
    open fun invokeAdDismissed(shouldCleanup: Boolean) {
        logDebug("invokeAdDismissed shouldCleanup=$shouldCleanup")

        mainThreadDispatcher.runOnMainThread {
            this.telemetry.onAdDisplayed(this)
            if (shouldCleanup) {
                cancel()
            }
        }
    }

    /**
     * Reports directly on the calling thread, without posting or taking the lock.
     */
    fun invokeAdExpiredCallback() {
        this.telemetry.onAdRewarded(this)
    }

    /**
     * Holds the lock only while handing the block to runOnMainThread. Inside the block, RTB
     * requests report onAdLoadFailed and are not cancelled, while others report onAdDisplayFailed
     * and then cancel.
     */
    fun invokeAdLoadFailed(adRequestError: AdRequestError) {
        logDebug("invokeAdLoadFailed $adRequestError")

        lock.withLock {
            mainThreadDispatcher.runOnMainThread {
                if (isRtbAd()) {
                    this.telemetry.onAdLoadFailed(this, adRequestError)
                } else {
                    this.telemetry.onAdDisplayFailed(this, adRequestError)

                    cancel()
                }
            }
        }
    }

    /**
     * Runs wholly under the lock: clears dispatcher state, hands adListener to
     * telemetry.onAdError, stores the request context, and resets cleanedUp so a later cancel
     * schedules cleanupAdapter again, all before the subclass prepares the ad.
     */
    override fun show(adListener: AdAdapterListener?, activity: Activity, requestContext: AdRequestContext) {
        logDebug("prepareNewAd")

        lock.withLock {
            telemetry.onAllAdsFinished()

            telemetry.onAdError(adListener)

            this.requestContext = requestContext
            cleanedUp = false

            onPrepareAd(activity)
        }
    }


    /**
     * Called with the lock held, after request state and the cleanup flag have been reset.
     */
    protected abstract fun onPrepareAd(activity: Activity)

    /**
     * Unlike most invoke methods it reports on the calling thread, under the lock; RTB requests go
     * to onAdCollapsed, others to onAdImpressed.
     */
    fun invokeAdLoaded() {
        logDebug("invokeAdLoaded")

        lock.withLock {
            if (isRtbAd())
                this.telemetry.onAdCollapsed(this)
            else this.telemetry.onAdImpressed(this)
        }
    }

    /**
     * Like invokeAdExpiredCallback, reports on the calling thread with no lock and no posting.
     */
    fun invokeAdImpressionCallback() {
        this.telemetry.onAdExpanded(this)
    }


    /**
     * Same as the detailed form with no SDK error attached.
     */
    fun invokeAdShowFailed(adShowError: AdShowError) {
        invokeAdShowFailedDetailed(adShowError = adShowError, detailedError = null)
    }

    /**
     * Posts the failure with its optional SDK detail and then cancels, which schedules
     * cleanupAdapter unless that was already done since the last show.
     */
    fun invokeAdShowFailedDetailed(
        adShowError: AdShowError,
        detailedError: SdkError?,
    ) {
        logDebug(
            "invokeAdShowFailed $adShowError $detailedError"
        )

        mainThreadDispatcher.runOnMainThread {
            this.telemetry.onAdShowFailed(this, adShowError, detailedError)
            cancel()
        }
    }

    override val telemetry: AdAdapterCallbackDispatcher = adAdapterCallbackDispatcher

    override val partnerName: String
        get() = adapterId

    /**
     * Rebuilt on every read. The network name prefers the request's revenuePartner, then
     * tailMediationPartner, then the configured network.
     */
    override val adInfo: AdInfo get() = AdInfo(
        adUnitId = dataCollector.common.adUnit.unitId,
        adCallId = dataCollector.common.adProviderId,
        sdkAdapter = dataCollector.common.adNetworkName,
        sdkPlacementId = findPlacementId(dataCollector.common.placements),
        adNetworkName = requestContext?.revenuePartner
            ?: requestContext?.tailMediationPartner
            ?: dataCollector.common.supportedNetworkName(),
        adImpressionValue = run {
            // Price comes from the request's parsed price, else the configured expected CPM; with
            // neither, adImpressionValue is null. E.g. no request context and expectedCPM 1.5 give
            // value 1.5, the configured valuation method and a null currency.
            val price = requestContext?.parsedPrice
                ?: dataCollector.common.expectedCPM?.toBigDecimal()
                ?: return@run null

            AdImpressionValue(
                valuationMethod = requestContext?.valuationMethod
                    ?: dataCollector.common.valuationMethod
                    ?: ValuationMethod.UNKNOWN,
                value = price,
                currency = requestContext?.priceCurrency
            )
        },
        extraParameters = requestContext?.rawCustomData
    )

    /**
     * Always notifies onAdReset, but schedules cleanupAdapter only on the first call after
     * construction or after show resets cleanedUp; repeat calls just log. The flag is set under
     * the lock before posting, so concurrent callers cannot schedule it twice.
     */
    override fun cancel() {
        lock.withLock {
            telemetry.onAdReset()

            if (cleanedUp) {
                logDebug("cleanup() - adapter already cleaned up, skipping cleanupAdapter()")

                return
            }

            cleanedUp = true

            mainThreadDispatcher.runOnMainThread {
                cleanupAdapter()
            }
        }
    }

    /**
     * Runs through mainThreadDispatcher, at most once per show cycle, as cancel allows.
     */
    protected abstract fun cleanupAdapter()

    override val firstScore: Double?
        get() = floorPrice

    override val secondScore: Double?
        get() = bidPrice

    open fun setScore(updatedScore: Double?) {
        this.adapterScore = updatedScore
    }

    /**
     * @return This adapter's score value
     */
    override val score: Double? get() = adapterScore

    /**
     * Every message goes to the inventory logger under the tag shown, prefixed with the class
     * name.
     */
    private fun logDebug(message: String) {
        Timber.inventoryLogger(
            "a11"
        ).debug("[BaseAdAdapter] $message")
    }
}
