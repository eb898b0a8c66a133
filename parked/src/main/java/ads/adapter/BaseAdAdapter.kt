/*
 * Abstract adapter base that keeps per-load state, such as the request context, floor price and
 * cleanup flag, and forwards lifecycle events to the AdEventListener returned by notifySelected().
 * Subclasses supply onPrepareAd and cleanupAdapter. load() stores the request context, clears the
 * cleanup flag and calls onPrepareAd under a lock, and cleanup() runs cleanupAdapter on a
 * background thread at most once until the next load. Most notify methods post their dispatch
 * through mainHandler, while notifyAdLoaded dispatches synchronously, and the context's filters
 * are applied when the adapter is linked to a request or an ad unit.
 */
package ads.adapter

import android.app.Activity
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import ads.error.AdRequestError
import ads.error.AdShowError
import ads.events.AdEventListener
import ads.selection.AdRequestContext
import ads.settings.AdSettings
import ad.storage.AdResultState
import ads.unit.AdUnit2
import norbedex.AdapterFilter
import app.errors.SdkError
import app.logging.itemLogger
import app.service2.AppService
import com.elvelin.inventory.navidad.core.common.NorbeDex
import com.elvelin.inventory.navidad.core.common.CallbackVerification
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.sirius.api.AdImpressionValue
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.ValuationMethod
import logtags.LogTags
import java.math.BigDecimal
import java.util.HashMap
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class BaseAdAdapter(
    private val creationContext: AdapterContext,
    val appServices: AppService,
    private val callbackDispatcher: AdEventListener,
) : AdAdapter {
    private val adapterVersion: String =
        state.common.adNetworkName
    private val adapterId: String =
        state.common.adProviderId
    /**
     * Starts from the context's score and changes only through setFloorPrice.
     */
    private var floorPrice: Double? = state.common.score
    private var lastPrice: Double? = null
    private var cachedPrice: Double? = null

    private var requestContext: AdRequestContext? = null
    private var loaded: Boolean = false
    private var priority: Int = 0
    private var active: Boolean = false
    private var cleanedUp: Boolean = false
    /**
     * Taken once per instance from the shared process-wide generator.
     */
    private val sessionId: Long = SessionIdGenerator.getInstance().nextId()
    private var adUnit: AdUnit2? = null
    private val timeoutMs = state.common.adapterTimeoutMillis

    private val readyStates = listOf(AdResultState.READY, AdResultState.DISPLAYED)
    private val expiredStates = listOf(AdResultState.EXPIRED)
    /**
     * The lock is reentrant, so a thread already holding it, for example inside onPrepareAd during
     * load(), can call cleanup() without deadlocking.
     */
    private val lock: Lock by lazy { ReentrantLock() }

    val mainHandler: TaskExecutor = appServices.getTaskExecutorService()
    /**
     * Built on first access, so it captures adUnit as it is at that moment, and a later
     * createAdapterFor call does not update it.
     */
    val adapterSettings: CallbackVerification by lazy {
        CallbackVerification(
            false,
            false,
            false,
            false,
            false,
            false,
            state.common.adNetworkName,
            adUnit,
        )
    }

    override val state: AdapterContext
        get() = creationContext

    override fun getFloorPrice(): Double? {
        return floorPrice
    }

    override fun getLastPrice(): Double? {
        return lastPrice
    }

    override fun getCachedPrice(): Double? {
        return cachedPrice
    }

    override fun getProviderName(): String {
        return adapterVersion
    }

    override fun getProviderId(): String {
        return adapterId
    }

    override fun getReadyStates(): List<AdResultState?> {
        return readyStates
    }

    override fun getExpiredStates(): List<AdResultState?> {
        return expiredStates
    }

    /**
     * Returns a new empty map on each call, and subclasses can override it to supply parameters.
     */
    override fun getStringParams(): Map<String?, String?> {
        return HashMap<String?, String?>()
    }

    override fun getMapParams(): Map<String?, Any?> {
        return mapOf();
    }

    override fun getTimeout(): Long {
        return timeoutMs
    }

    override fun isLoaded(): Boolean {
        return loaded
    }

    override fun getRequestContext(): AdRequestContext? {
        return requestContext
    }

    override fun setPriority(priority: Int) {
        this.priority = priority
    }

    open fun getPriority(): Int {
        return priority
    }

    fun getSessionId(): Long {
        return sessionId
    }

    override fun getAdInfo(): AdInfo {
        var impressionValue: AdImpressionValue? = null

        // The price comes from the request context, or else from the context's expected CPM. Going
        // through toString keeps the decimal form, so 1.5 becomes exactly 1.5 rather than the
        // double's binary expansion. With neither source, impressionValue stays null.
        val price = getRequestContext()?.price
            ?: this.state.common.expectedCPM?.let { BigDecimal(it.toString()) }

        price?.let {
            // Falls back from the request context to the common context, then to UNKNOWN, and the
            // currency may remain null.
            val valuationMethod =
                getRequestContext()?.valuationMethod
                    ?: this.state.common.valuationMethod
                    ?: ValuationMethod.UNKNOWN
            val currency = getRequestContext()?.currency
            impressionValue = AdImpressionValue(valuationMethod, it, currency)
        }

        // The placement falls back from the request's placementId to its fallbackPlacementId, then
        // to adNetworkNameForProvider.
        val placementId = getRequestContext()?.placementId
            ?: getRequestContext()?.fallbackPlacementId
            ?: this.state.common.adNetworkNameForProvider
        return AdInfo(this.state.common.adProviderId, this.state.common.adNetworkName, placementId, impressionValue)
    }

    override fun notifySelected(): AdEventListener {
        return this.callbackDispatcher
    }

    override fun show(activity: Activity) {
        // Nothing to show by default.
    }

    /**
     * Records the request context, then returns the first filter that excludes this adapter, or
     * null when none does.
     */
    override fun createLinkedAdapter(requestContext: AdRequestContext): AdapterFilter? {
        loadAd2(requestContext)
        return applyNorbeDex(state.common.norbeDex)
    }

    override fun createAdapterFor(adUnit: AdUnit2): AdapterFilter? {
        // Stored before filtering so that adapterSettings, if it is first built during filtering,
        // sees this unit.
        this.adUnit = adUnit
        return applyNorbeDex(state.common.norbeDex)
    }

    override fun cleanup() {
        lock.withLock{
            // The dispatcher's cleanup runs on every call, even when the adapter-side cleanup is
            // skipped.
            notifySelected().cleanup()
            if (cleanedUp) {
                logMessage("cleanup() - adapter already cleaned up, skipping cleanupAdapter()")
                return;
            }

            // Set inside the lock before posting, so concurrent callers see it and only one
            // cleanupAdapter task is queued per load.
            cleanedUp = true

            mainHandler.runOnBackgroundThread { cleanupAdapter() }
        }
    }

    override fun load(
        listener: AdAdapterListener?,
        activity: Activity,
        requestContext: AdRequestContext,
    ) {
        logMessage("prepareNewAd")
        // The order matters here. The previous ad is closed and the new listener registered before
        // the request context is stored, and cleanedUp is cleared so that a later cleanup()
        // reaches cleanupAdapter again. onPrepareAd then runs while the lock is still held.
        lock.withLock {
            notifySelected().onAdClosed()
            notifySelected().onAdResponseReceived(listener)
            loadAd2(requestContext)
            cleanedUp = false
            onPrepareAd(activity)
        }
    }

    @UiThread
    fun setEventListener(eventListener: AdapterEventListener?) {
        notifySelected().onAdDataReceived(eventListener)
    }

    @UiThread
    protected abstract fun onPrepareAd(activity: Activity)

    @UiThread
    protected abstract fun cleanupAdapter()

    fun setActive(active: Boolean) {
        this.active = active
    }

    open fun setFloorPrice(floorPrice: Double?) {
        this.floorPrice = floorPrice
    }

    override fun loadAd2(requestContext: AdRequestContext?) {
        this.requestContext = requestContext
    }

    /**
     * Returns false when no request context has been set or when the context reports it should not
     * bid.
     */
    private fun isRequestReady(): Boolean {
        val requestContext = getRequestContext()
        return requestContext != null && requestContext.shouldBid()
    }

    fun notifyAdAcquired() {
        notifySelected().onAdImpressionRecorded(this)
    }

    fun notifyAdReleased() {
        notifySelected().onAdDismissed(this)
    }

    fun notifyAdShown() {
        logMessage("invokeAdShown")
        mainHandler.runOnBackgroundThread {
            notifySelected().onAdWaterfallStep(this, null)
        }
    }

    fun notifyAdShownCallback() {
        logMessage("invokeAdShownCallback")
        mainHandler.runOnBackgroundThread { notifySelected().onAdStarted(this) }
    }

    fun notifyAdClicked() {
        logMessage("invokeAdClicked")
        mainHandler.runOnBackgroundThread { notifySelected().onAdLoadStarted(this) }
    }

    /**
     * The dispatch happens first, and cleanup follows on the same background task only when
     * shouldCleanup is true.
     */
    open fun notifyAdDismissed(shouldCleanup: Boolean) {
        logMessage("invokeAdDismissed shouldCleanup=$shouldCleanup")
        mainHandler.runOnBackgroundThread {
            notifySelected().onAdDisplayed(this)
            if (shouldCleanup) {
                cleanup()
            }
        }
    }

    fun notifyAdLoadFailed(adRequestError: AdRequestError) {
        logMessage("invokeAdLoadFailed $adRequestError")
        // The lock only covers posting the task. The readiness check and the dispatch run later on
        // the background thread without it, so they see the request context as it is at that time.
        // When the request is ready only the dispatcher is told, and otherwise the adapter is also
        // cleaned up.
        lock.withLock {
            mainHandler.runOnBackgroundThread {
                if (isRequestReady()) {
                    notifySelected().onAdShowFailed(this, adRequestError)
                } else {
                    notifySelected().onAdLoadFailed(this, adRequestError)
                    cleanup()
                }
            }
        }
    }

    fun notifyAdLoaded() {
        logMessage("invokeAdLoaded")
        // Unlike the other notify methods, this one checks readiness and dispatches on the calling
        // thread while holding the lock.
        lock.withLock {
            if (isRequestReady()) {
                notifySelected().onAdClicked(this)
            } else {
                notifySelected().onAdExpired(this)
            }
        }
    }

    fun notifyAdShowFailed(adShowError: AdShowError) {
        notifyAdShowFailedDetailed(adShowError, null)
    }

    fun notifyAdShowFailedDetailed(adShowError: AdShowError, sdkError: SdkError?) {
        logMessage("invokeAdShowFailed $adShowError $sdkError")
        // Every show failure ends with cleanup() after the dispatcher has been told.
        mainHandler.runOnBackgroundThread {
            notifySelected().onAdLoadSucceeded(this, adShowError, sdkError)
            cleanup()
        }
    }

    private fun logMessage(message: String) {
        itemLogger(
            LogTags.DEFAULT,
            "a11",
        ).log("[BaseAdAdapter] $message")
    }

    /**
     * Walks the filters in list order and returns the first whose isFiltered matches the current
     * settings, and an empty list gives null. A TEST_SDK_FILTER turns on the test flag in
     * adapterSettings whether or not it filters, but filters after the first match are never
     * reached.
     */
    @UiThread
    private fun applyNorbeDex(
        norbeDex: List<AdapterFilter>,
    ): AdapterFilter? {
        val adSettings: AdSettings =
            getFilterSettings()

        for (filter in norbeDex) {
            if (filter.getFilterType() == NorbeDex.TEST_SDK_FILTER) {
                adapterSettings.setTestVerifySdk(true)
            }

            if (filter.isFiltered(adSettings)) {
                val filterId = filter.getFilterType().getFilterId()
                val filterReason = filter.getReason()
                val message =
                    ("Adapter " + state.common.adProviderId
                            + " is being filtered by " + filterId
                            + " because " + filterReason)
                logMessage(message)
                return filter
            }
        }

        return null
    }
}
