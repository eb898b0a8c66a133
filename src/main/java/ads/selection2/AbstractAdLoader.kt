/*
 * Runs one ad load for a single adapter and turns the adapter's asynchronous callbacks into a
 * blocking result. loadAd calls the subclass's prepareRequest, calls performLoad only when that
 * returned ACTIVE, then calls postProcess and returns the final state. performLoad starts the
 * adapter on a background thread and waits on a lock condition until a callback or the timeout
 * moves the state out of ACTIVE. All three write state under the same lock, and only the first
 * move out of ACTIVE counts.
 */
package ads.selection2

import android.app.Activity
import ad.adapter.AdAdapter
import ad.adapter.AdAdapterListener
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.mediation.AdUnit2
import ads.mediation.CreativeApi
import ads.runtime.ErrorReporter
import ads.runtime.ImpressionTracker
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import adformat.siriusLogger
import app.ads.storage.AdStorageController
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

abstract class AbstractAdLoader(
    override val adAdapter: AdAdapter,
    override val adUnit: AdUnit2,
    protected val adStorage: AdStorageController,
    protected val taskExecutorService: TaskExecutor
) : AdSelectorProcessor, AdAdapterListener {
    /**
     * Creatives handed in by setCandidates; performLoad passes them on, with nulls dropped, as the
     * request context's segment list.
     */
    private var candidates: List<CreativeApi?>? = null

    // Lock and condition construct used to synchronize Ad Loads.
    private val lock: Lock = ReentrantLock()
    private val loadCondition: Condition = lock.newCondition()

    /**
     * Null until loadAd runs; ACTIVE means a load is in flight, and the callbacks and the timeout
     * each change it only while it is still ACTIVE.
     */
    var state: AdSelectorProcessor.LoadState? = null

    /**
     * Set by onAdapterResult, or by performLoad on timeout, for postProcess to report.
     */
    protected var loadError: AdRequestError? = null
        private set
    private var selectionContext: SelectionContext? = null
    private var requestIndex = 0

    override fun setCandidates(candidates: List<CreativeApi?>?) {
        this.candidates = candidates
    }

    open fun getCandidates(): List<CreativeApi?>? = candidates

    override fun onAdapterFinished(adAdapter: AdAdapter) {
        lock.lock()
        try {
            // Null before the first loadAd, in which case no metadata is recorded.
            if (selectionContext != null) {
                ErrorReporter.addMetadata(
                    "lastLoadedAdProviderFor",
                    adAdapter.partnerName,
                    selectionContext!!.adType
                )
            }
            // A callback after a timeout, a failure or an earlier success finds the state no
            // longer ACTIVE and changes nothing.
            if (state == AdSelectorProcessor.LoadState.ACTIVE) {
                siriusLogger.debug("Loaded ad for " + adAdapter.adapterName)
                state = AdSelectorProcessor.LoadState.LOADED
                loadCondition.signal()
            }
        } finally {
            lock.unlock()
        }
    }

    override fun cleanUp() {
        adAdapter.cancel()
    }

    override fun onAdDisplayed() {
    }

    override fun loadAd(
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext?,
        activity: Activity,
        requestIndex: Int,
        rtbImpressionExtension: Map<String, Any>?,
        preCachedProcessor: AdSelectorProcessor?,
        floorPrice: Double?,
        scoreAdjustmentFactor: Double?
    ): AdSelectorProcessor.LoadState {
        this.requestIndex = requestIndex
        this.selectionContext = selectionContext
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
        // A STOPPED result from prepareRequest skips the load entirely, but postProcess below
        // still runs so the subclass can cancel the adapter.
        if (state == AdSelectorProcessor.LoadState.ACTIVE) {
            state = performLoad(activity)
        }
        postProcess()
        return state!!
    }

    protected abstract fun prepareRequest(
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext?,
        activity: Activity,
        requestIndex: Int,
        rtbImpressionExtension: Map<String, Any>?,
        preCachedProcessor: AdSelectorProcessor?,
        floorPrice: Double?,
        scoreAdjustmentFactor: Double?
    ): AdSelectorProcessor.LoadState

    override fun onAdapterResult(adAdapter: AdAdapter, loadError: AdRequestError) {
        lock.lock()
        try {
            if (state == AdSelectorProcessor.LoadState.ACTIVE) {
                siriusLogger.debug(
                    "Load ad failed for " + adAdapter.adapterName + " with error " + loadError.adAdapterLoadError
                )
                siriusLogger.debug(
                    "Load ad failed for " + adAdapter.adapterName + " with error " + loadError.errorMessage
                )
                state = AdSelectorProcessor.LoadState.FAILED
                this.loadError = loadError
                loadCondition.signal()
            }
        } finally {
            lock.unlock()
        }
    }


    protected open fun performLoad(activity: Activity): AdSelectorProcessor.LoadState {
        val adRequestContext = adAdapter.requestContext
        // Without a request context there is nothing to load, so STOPPED is returned before any
        // thread is started.
        if (adRequestContext != null) {
            adRequestContext.segmentList = getCandidates()?.filterNotNull()
        } else {
            siriusLogger.debug("Invalid request context for " + adAdapter.adapterName)
            return AdSelectorProcessor.LoadState.STOPPED
        }

        siriusLogger.debug("Loading ad for " + adAdapter.adapterName)

        // The lock is taken before the task starts, so a callback that fires at once blocks until
        // await below releases the lock; its signal cannot arrive before anyone waits.
        lock.lock()
        try {
            // Released by the task as its first step, so the wait below, and its timeout, start
            // only once the task is running.
            val loadFinished = Semaphore(0)
            taskExecutorService.runOnBackgroundThread(
                {
                    loadFinished.release()
                    adAdapter.show(this@AbstractAdLoader, activity, adRequestContext)
                }
            )

            loadFinished.acquire()
            // await returns false when adAdapter.loadTimestamp milliseconds pass without a signal;
            // with a value of 5000 and no callback, the state turns TIMEOUT after about five
            // seconds.
            if (!loadCondition.await(adAdapter.loadTimestamp, TimeUnit.MILLISECONDS)) {
                // A callback may run between the timeout and await regaining the lock, so the
                // state is checked again and a LOADED or FAILED result set there is kept.
                if (state == AdSelectorProcessor.LoadState.ACTIVE) {
                    siriusLogger.debug("Load ad timeout for " + adAdapter.adapterName)
                    state = AdSelectorProcessor.LoadState.TIMEOUT
                    ImpressionTracker.recordImpression(adUnit)
                    ErrorReporter.addMetadata(
                        "numberOfLoadTimeoutsFor",
                        ImpressionTracker.getCountForType(adUnit.adType),
                        adUnit.adType
                    )
                    loadError = AdRequestError(
                        AdLoadErrorReason.TIMEOUT,
                        null
                    )
                }
            }
        } catch (ex: InterruptedException) {
            // On interruption the state is left as it was, normally ACTIVE, which each postProcess
            // shown treats by cancelling the adapter.
            siriusLogger.debug(
                "Failed to load new ad for " + adAdapter.adapterName + " because of " + ex
            )
        } finally {
            lock.unlock()
        }
        return state!!
    }

    /**
     * Called once at the end of every loadAd, whatever the resulting state.
     */
    protected abstract fun postProcess()
}
