/*
 * Runs one ad request as a blocking step: requestAd asks the subclass to prepareRequest, loads
 * through the adapter and waits only if that yields ACTIVE, and then always calls postProcess. The
 * load starts on a background thread while the requesting thread holds a lock and waits on a
 * condition. The adapter's listener callbacks take the same lock to move state out of ACTIVE and
 * signal that waiter. state and loadError are shared between the requesting thread and those
 * callbacks, and only the first move out of ACTIVE takes effect.
 */
package ad.pipeline

import ad.model.AdProviderConfig
import ad.model.AdUnit2
import ad.selector.SelectionContext
import ad.selector.SelectorControllerContext
import ad.storage.AdStorageController
import ads.adapter.AdAdapter
import ads.adapter.AdAdapterListener
import ads.error.AdAdapterLoadError
import ads.error.AdRequestError
import ads.format.SiriusLogs
import ads.selection.AdRequestContext
import app.service.Analytics
import app.service.TimeoutTracker
import android.app.Activity
import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class BaseAdProcessor(
    adAdapter: AdAdapter,
    adUnit: AdUnit2,
    adStorage: AdStorageController,
    taskExecutorService: TaskExecutor
) : AdProcessor, AdAdapterListener {
    override val adapter: AdAdapter = adAdapter
    override val adUnit: AdUnit2 = adUnit
    protected val storage: AdStorageController = adStorage
    protected val taskExecutor: TaskExecutor = taskExecutorService

    private var adProviderConfigs: List<AdProviderConfig>? = null
    /**
     * Null until the first requestAd; after that it is ACTIVE while a load is pending, then
     * LOADED, FAILED, TIMEOUT or STOPPED.
     */
    var state: AdProcessor.ProcessState? = null
    protected var loadError: AdRequestError? = null
        private set

    /**
     * Kept from the last requestAd so onAdClosed can tag its analytics event with the selection
     * id.
     */
    private var selectionContext: SelectionContext? = null
    private var requestIndex: Int = 0

    /**
     * Guards state and loadError between the requesting thread and the adapter callbacks;
     * loadCondition is how a callback wakes the thread waiting in loadAd.
     */
    private val lock: Lock = ReentrantLock()
    private val loadCondition: Condition = lock.newCondition()

    private fun dispatchLoad(
        semaphore: Semaphore,
        processor: BaseAdProcessor,
        activityCtx: Activity,
        reqContext: AdRequestContext
    ) {
        // Released before load so the requesting thread knows the task has started; the callbacks
        // still cannot change state until that thread enters await and gives up the lock.
        semaphore.release()
        processor.adapter.load(processor, activityCtx, reqContext)
    }

    open fun getProviderConfigs(): List<AdProviderConfig>? = adProviderConfigs

    override fun setProviderConfigs(providerConfigs: List<AdProviderConfig>?) {
        adProviderConfigs = providerConfigs
    }

    override fun cleanUp() {
        adapter.cleanup()
    }

    override fun notifySelected() {
        // To be overridden
    }

    /**
     * Here the adapter's close callback is what marks a pending load as LOADED; the ACTIVE check
     * makes it a no-op after a timeout, a failure or an earlier callback.
     */
    override fun onAdClosed(adAdapter: AdAdapter) {
        lock.lock()
        try {
            selectionContext?.also {
                Analytics.logEvent("lastLoadedAdProviderFor", adAdapter.networkName, it.selectionId)
            }
            if (state == AdProcessor.ProcessState.ACTIVE) {
                SiriusLogs.logger.debug("Loaded ad for " + adAdapter.adUnitId)
                state = AdProcessor.ProcessState.LOADED
                loadCondition.signal()
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * This callback records a failure: it moves ACTIVE to FAILED and keeps the error so
     * postProcess can report it.
     */
    override fun onAdLoaded(adAdapter: AdAdapter, loadError: AdRequestError) {
        lock.lock()
        try {
            if (state == AdProcessor.ProcessState.ACTIVE) {
                SiriusLogs.logger.debug("Load ad failed for " + adAdapter.adUnitId
                    + " with error " + loadError.adAdapterLoadError)
                SiriusLogs.logger.debug("Load ad failed for " + adAdapter.adUnitId
                    + " with error " + loadError.errorMessage)
                state = AdProcessor.ProcessState.FAILED
                this.loadError = loadError
                loadCondition.signal()
            }
        } finally {
            lock.unlock()
        }
    }

    override fun requestAd(
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext?,
        activity: Activity,
        requestIndex: Int,
        rtbImpressionExtension: Map<String, Any>?,
        preCachedProcessor: AdProcessor?,
        floorPrice: Double?,
        scoreAdjustmentFactor: Double?
    ): AdProcessor.ProcessState {
        this.requestIndex = requestIndex
        this.selectionContext = selectionContext
        // prepareRequest decides whether the adapter is loaded at all; a STOPPED result skips
        // loadAd, but postProcess still runs so the subclass can release the adapter.
        state = prepareRequest(
            selectionContext,
            selectorControllerContext,
            activity,
            requestIndex,
            rtbImpressionExtension,
            preCachedProcessor,
            floorPrice,
            scoreAdjustmentFactor
        )
        if (state == AdProcessor.ProcessState.ACTIVE) {
            state = loadAd(activity)
        }
        postProcess()
        // Non-null here because prepareRequest returns a non-null state and loadAd only replaces
        // it with another one.
        return state!!
    }

    /**
     * A missing request context stops the request before any background task is started.
     */
    protected open fun loadAd(activity: Activity): AdProcessor.ProcessState {
        val reqContext = adapter.requestContext
        if (reqContext == null) {
            SiriusLogs.logger.debug("Invalid request context for " + adapter.adUnitId)
            return AdProcessor.ProcessState.STOPPED
        }
        reqContext.setProviderConfigs(getProviderConfigs())
        SiriusLogs.logger.debug("Loading ad for " + adapter.adUnitId)
        // The lock is taken before the load is dispatched, so no callback can signal before await
        // is waiting; otherwise the signal could be lost and the call would sit out the whole load
        // time.
        lock.lock()
        try {
            val sem = Semaphore(0)
            taskExecutor.runOnBackgroundThread {
                dispatchLoad(sem, this, activity, reqContext)
            }
            sem.acquire()
            // await gives up the lock while waiting and takes it back before returning, so the
            // ACTIVE check below cannot race a late callback; with a load time of 3000 ms and no
            // callback, await returns false after about 3 s and the state becomes TIMEOUT.
            if (!loadCondition.await(adapter.loadTimeMillis, TimeUnit.MILLISECONDS)) {
                if (state == AdProcessor.ProcessState.ACTIVE) {
                    SiriusLogs.logger.debug("Load ad timeout for " + adapter.adUnitId)
                    state = AdProcessor.ProcessState.TIMEOUT
                    TimeoutTracker.recordTimeout(adUnit)
                    Analytics.logEvent(
                        "numberOfLoadTimeoutsFor",
                        TimeoutTracker.timeoutCount(adUnit.id),
                        adUnit.id
                    )
                    loadError = AdRequestError(AdAdapterLoadError.TIMEOUT, null)
                }
            }
        } catch (e: InterruptedException) {
            // An interrupt leaves state as it was, usually ACTIVE, which the subclasses treat in
            // postProcess by releasing the adapter.
            SiriusLogs.logger.debug("Failed to load new ad for " + adapter.adUnitId + " because of " + e)
        } finally {
            lock.unlock()
        }
        return state!!
    }

    abstract protected fun postProcess()
    abstract protected fun prepareRequest(
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext?,
        activity: Activity,
        requestIndex: Int,
        rtbImpressionExtension: Map<String, Any>?,
        preCachedProcessor: AdProcessor?,
        floorPrice: Double?,
        scoreAdjustmentFactor: Double?
    ): AdProcessor.ProcessState
}
